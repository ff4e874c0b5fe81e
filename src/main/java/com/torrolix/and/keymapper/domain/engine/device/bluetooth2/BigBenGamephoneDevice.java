/*
 * Drives a gamepad whose stream frames are type -61 with a 13-byte payload, read through
 * BluetoothStreamDevice, which calls handleFrame with that payload. The constructor creates four
 * stick axes, a split gas/brake pair, D-pad bindings and the bindings of buttonMap. handleFrame
 * compares each frame with the stored axis values, lastGas and lastHat, and writes only changes.
 * Stick and trigger changes end with one SYN_REPORT, while the hat and buttons go through
 * setKeyPressed.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.HashMap;
import java.util.Locale;

public class BigBenGamephoneDevice extends BluetoothStreamDevice {
    public static String deviceName = "BigBenGamephone HID (4 Mode)";

    /**
     * Frame type to payload length, handed to the parent so findFrameEnd knows how many bytes
     * follow the two header bytes.
     */
    static HashMap<Byte, Integer> frameLengths3;

    static {
        frameLengths3 = new HashMap<Byte, Integer>();
        frameLengths3.put(Integer.valueOf(-61).byteValue(), 13);
    }

    /**
     * Index is the bit position in the 16-bit button word built in handleFrame, counted from the
     * lowest bit; null slots are bits with no key.
     */
    private static final KeyCode[] buttonMap = new KeyCode[]{null, null, KeyCode.BTN_SELECT, KeyCode.BTN_START, null, null, null, null, KeyCode.BTN_Y, KeyCode.BTN_X, KeyCode.BTN_B, KeyCode.BTN_A, null, null, KeyCode.BTN_L1, KeyCode.BTN_R1};
    /**
     * Maps the hat nibble to a direction mask: 1 right, 2 left, 4 down, 8 up. For example nibble 2
     * gives 9, up and right, and nibbles 9 to 15 give no direction.
     */
    public static final int[] hatMap = new int[]{0, 8, 9, 1, 5, 4, 6, 2, 10, 0, 0, 0, 0, 0, 0, 0};

    private Axis axisX;
    private Axis axisY;
    private Axis axisZ;
    private Axis axisRz;
    private Axis gas;
    private Axis brake;
    private KeyBinding dpadUp;
    private KeyBinding dpadDown;
    private KeyBinding dpadLeft;
    private KeyBinding dpadRight;
    private int lastHat;
    private int lastGas;

    public BigBenGamephoneDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager engine) throws Exception {
        super(connection, engine, frameLengths3);

        connection.addressPrefix = "bt_bbgamepho:";

        closeOnError = false;

        axisX = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, 0, 255, 32, 127, false);
        axisY = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, 0, 255, 32, 127, false);
        axisZ = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, 0, 255, 32, 127, false);
        axisRz = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, 0, 255, 32, 127, false);

        brake = BluetoothDeviceConnection.createAxis(connection, AxisCode.BRAKE, 0, 128, 12, 0, false);
        gas = BluetoothDeviceConnection.createAxis(connection, AxisCode.GAS, 0, 128, 12, 0, false);


        // Registers the two sticks as X/Y and Z/Rz pairs on the connection identity.
        connection.getIdentity().getAxisPairs().add(new AxisPair(axisX, axisY));
        connection.getIdentity().getAxisPairs().add(new AxisPair(axisZ, axisRz));

        dpadUp = connection.addBinding(KeyCode.DPAD_UP);
        dpadDown = connection.addBinding(KeyCode.DPAD_DOWN);
        dpadLeft = connection.addBinding(KeyCode.DPAD_LEFT);
        dpadRight = connection.addBinding(KeyCode.DPAD_RIGHT);

        connection.addBindings(buttonMap);
    }

    @Override
    public final void onSocketOpened(byte[] buffer_, BluetoothSocket socket, BluetoothDeviceConnection desc) throws Exception {
    }

    /**
     * Reads the byte after index i, so offsets 0, 2, 4, 6 and 8 read payload bytes 1, 3, 5, 7 and
     * 9.
     */
    private final static int readUnsigned(byte[] buffer2, int i) {
        return buffer2[i + 1] & 255;
    }

    ;

    @Override
    protected final boolean handleFrame(byte commandNumber, byte frameType, byte[] buffer2, int read) throws Exception {
        // findFrameEnd passes only types found in frameLengths3, which holds just -61; any other
        // type returns false.
        if (frameType == -61) {
            boolean dirty = false;
            int value = readUnsigned(buffer2, 0);

            if (axisX.value != value) {
                dirty = true;
                axisX.value = value;
                engine.writer.write(axisX.code, value, connection);
            }

            value = readUnsigned(buffer2, 2);
            if (axisY.value != value) {
                dirty = true;
                axisY.value = value;
                engine.writer.write(axisY.code, value, connection);
            }

            value = readUnsigned(buffer2, 4);
            if (axisZ.value != value) {
                dirty = true;
                axisZ.value = value;
                engine.writer.write(axisZ.code, value, connection);
            }

            value = readUnsigned(buffer2, 6);
            if (axisRz.value != value) {
                dirty = true;
                axisRz.value = value;
                engine.writer.write(axisRz.code, value, connection);
            }

            value = readUnsigned(buffer2, 8);
            // The trigger byte is centered on 128 with a dead zone of 18 each way: 200 gives gas
            // 72 and brake 0, 50 gives brake 78 and gas 0, and anything from 110 to 146 zeroes
            // both.
            if (lastGas != value) {
                dirty = true;
                lastGas = value;

                if (value > 128 + 18) {
                    brake.value = 0;
                    gas.value = value - 128;
                } else if (value < +128 - 18) {
                    brake.value = 128 - value;
                    gas.value = 0;
                } else {
                    brake.value = 0;
                    gas.value = 0;
                }
                engine.writer.write(brake.code, brake.value, connection);
                engine.writer.write(gas.code, gas.value, connection);
            }

            // One SYN_REPORT closes the stick and trigger events of this frame; it is written
            // before the hat and buttons are handled.
            if (dirty) {
                engine.writer.write(SynCode.SYN_REPORT.code, connection);
            }

            value = buffer2[12] & 15;
            // The D-pad keys are set only when the nibble differs from the last one seen; lastHat
            // starts at 0, which maps to no direction.
            if (value != lastHat) {
                int hat = hatMap[value];
                setKeyPressed(hat & 1, dpadRight);
                setKeyPressed(hat & 2, dpadLeft);
                setKeyPressed(hat & 4, dpadDown);
                setKeyPressed(hat & 8, dpadUp);

                lastHat = value;
            }

            // Byte 10 is the high half and byte 11 the low half, so BTN_A (bit 11) is 0x08 in byte
            // 10 and BTN_SELECT (bit 2) is 0x04 in byte 11.
            value = (buffer2[10] & 255) << 8 | (buffer2[11] & 255);

            // Shifts the word right once per slot so bit i lines up with buttonMap[i]; every
            // mapped button is set on each frame, pressed or not.
            for (int i = 0; i < 16; i += 1) {
                KeyCode key = buttonMap[i];
                if (key != null) {
                    setKeyPressed(value & 1, connection.keyBindings[key.code]);
                }
                value = value >>> 1;
            }

            return true;
        }
        return false;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    /**
     * Requires haveUUID, matching major and full device class values, and a name containing BIGBEN
     * GAME PHONE in any case.
     */
    public static boolean isBigBen(BluetoothDevice dev, boolean haveUUID) {
        return dev != null && haveUUID && dev.getBluetoothClass().getMajorDeviceClass() == 1280 && dev.getBluetoothClass().getDeviceClass() == 1288 && dev.getName() != null && dev.getName().toUpperCase(Locale.US).contains("BIGBEN GAME PHONE");
    }

}
