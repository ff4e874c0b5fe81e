/*
 * Drives a controller by parsing frames in findFrameEnd: button frames list the pressed button
 * numbers, and axis frames carry one stick's two values. The constructor makes four axes of
 * -127..127, paired as X/Y and Z/Rz, and binds the buttons of buttonKeys. keyStates and axisValues
 * keep state across frames, so every button frame resets all twelve buttons and every axis frame
 * checks all four axes against the stored values.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.Locale;

/**
 * Decodes Zeemote frames laid out as a length byte, the header byte, a type byte, then the
 * payload. Frames are parsed directly in findFrameEnd, which is why onSocketOpened is empty.
 */
public class ZeemoteDriver extends BluetoothConnection {
    public static String deviceName = "Zeemote";
    /**
     * Both key type bytes are handled the same way.
     */
    private final byte keyTypeA = 0x07;
    private final byte keyTypeB = 0x1c;
    private final byte axisType = 0x08;
    private final byte headerByte = -95;
    /**
     * Indexed by button number from a key frame; numbers 12 to 15 are stored but have no key in
     * buttonKeys.
     */
    private int[] keyStates = new int[16];
    /**
     * Two slots per stick: slots 0 and 1 drive X and Y, and slots 2 and 3 drive Z and Rz.
     */
    private int[] axisValues = new int[4];
    private Axis axisX;
    private Axis axisY;
    private Axis axisZ;
    private Axis axisRz;
    /**
     * The order gives the button number: 0 is BTN_X, 3 is BTN_A, 4 to 7 are the D-pad and 11 is
     * BTN_SELECT.
     */
    private static final KeyCode[] buttonKeys = new KeyCode[]{KeyCode.BTN_X, KeyCode.BTN_Y, KeyCode.BTN_B, KeyCode.BTN_A, KeyCode.DPAD_UP, KeyCode.DPAD_DOWN, KeyCode.DPAD_LEFT, KeyCode.DPAD_RIGHT, KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_START, KeyCode.BTN_SELECT};

    public ZeemoteDriver(BluetoothDeviceConnection connection, BluetoothDeviceManager engine) throws Exception {
        super(connection, engine);

        connection.addressPrefix = "bt_zee:";

        axisX = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, -127, 127, 32, 0, false);
        axisY = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, -127, 127, 32, 0, false);
        axisZ = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, -127, 127, 32, 0, false);
        axisRz = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, -127, 127, 32, 0, false);

        connection.getIdentity().getAxisPairs().add(new AxisPair(axisX, axisY));
        connection.getIdentity().getAxisPairs().add(new AxisPair(axisZ, axisRz));
        connection.addBindings(buttonKeys);
    }

    @Override
    protected final int findFrameEnd(byte[] buffer, int read) {
        // A frame is only parsed once more than 3 bytes are in and the whole frame (its length
        // byte + 1 bytes) is present with the header right after the length byte.
        int off = 0;
        while (read > 3 && read >= (buffer[off] & 0xFF) + 1 && buffer[off + 1] == headerByte) {
            // Frame length including the length byte itself
            int c = (buffer[off] & 0xFF) + 1;
            int start = off;
            read -= c;
            off += c;
            if (buffer[start + 2] == keyTypeA || buffer[start + 2] == keyTypeB) {
                int j;
                for (j = 0; j < keyStates.length; j++) {
                    keyStates[j] = 0;
                }
                // Payload bytes outside 0..15 are ignored; every listed number is set to pressed
                // and all others stay released.
                for (int i = 3; i < c; i += 1) {
                    if (buffer[start + i] < keyStates.length && buffer[start + i] >= 0) {
                        keyStates[buffer[start + i]] = 1;
                    }
                }
                for (j = 0; j < buttonKeys.length; j += 1) {
                    setKeyPressed(keyStates[j], connection.keyBindings[buttonKeys[j].code]);
                }
            } else if (buffer[start + 2] == axisType) {
                // The stick number becomes its first slot: stick 1 gives slot 2, so the frame sets
                // Z and Rz.
                int j2 = buffer[start + 3] * 2;
                // c now counts the bytes from index 4 on. Both values need at least two, so a
                // frame whose length byte is 4 or less is ignored.
                c -= 4;
                if (c < 2) {
                    continue;
                } else {
                    // When the slot needs more room, the array is replaced by a larger, zeroed
                    // one.
                    if (j2 * 2 > axisValues.length) {
                        axisValues = new int[j2 * 2];
                    }
                    int i3 = 0;
                    axisValues[j2 + 0] = buffer[start + 4];
                    axisValues[j2 + 1] = buffer[start + 5];
                    // c is reused as a flag for whether any axis changed, so at most one
                    // SYN_REPORT follows.
                    c = 0;
                    if (axisValues.length > 0) {
                        // Raw values are negated: 100 gives -100 and -127 gives 127.
                        i3 = (-axisValues[0]);
                        if (axisX.value != i3) {
                            c = 1;
                            axisX.value = i3;
                            engine.writer.write(axisX.code, i3, connection);
                        }
                    }
                    if (axisValues.length > 1) {
                        i3 = (-axisValues[1]);
                        if (axisY.value != i3) {
                            c = 1;
                            axisY.value = i3;
                            engine.writer.write(axisY.code, i3, connection);
                        }
                    }
                    if (axisValues.length > 2) {
                        i3 = (-axisValues[2]);
                        if (axisZ.value != i3) {
                            c = 1;
                            axisZ.value = i3;
                            engine.writer.write(axisZ.code, i3, connection);
                        }
                    }
                    if (axisValues.length > 3) {
                        i3 = (-axisValues[3]);
                        if (axisRz.value != i3) {
                            c = 1;
                            axisRz.value = i3;
                            engine.writer.write(axisRz.code, i3, connection);
                        }
                    }
                    if (c != 0) {
                        engine.writer.write(SynCode.SYN_REPORT.code, connection);
                    }
                }
            }
        }
        // Parsing stops at the first frame that is incomplete or lacks the header byte, and the
        // count of bytes not consumed is returned.
        return read;
    }

    @Override
    public final void onSocketOpened(byte[] buffer_, BluetoothSocket socket, BluetoothDeviceConnection desc)throws Exception {
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    public static boolean isZeemote(BluetoothDevice dev) {
        // True when the name contains ZEEMOTE or STEELSE in any case.
        return dev != null && dev.getName() != null && (dev.getName().toUpperCase(Locale.US).contains("ZEEMOTE") || dev.getName().toUpperCase(Locale.US).contains("STEELSE"));
    }
}
