/*
 * Turns a Bluetooth gamepad's reports into input events: 0x07 reports carry the sticks, a hat and
 * buttons, and 0x02 reports carry media keys. The constructor creates four stick axes paired as
 * two sticks, keeps its own bindings for the four D-pad directions and binds the button and media
 * keys. handleFrame writes axis events only for values that changed, followed by one SYN_REPORT.
 * It turns the hat nibble into D-pad key states through InputLogger.codeMap, only when the nibble
 * differs from lastHat. It passes each button and media bit to setKey.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import com.torrolix.and.keymapper.InputSystem;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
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

public class Ipega9025HidDriver extends BluetoothStreamDevice {
    /**
     * Index i is the bit number in the button word from bytes 5 and 6; slots 4 to 7 are null and
     * produce no key.
     */
    private static final KeyCode dpadButtonKeys[] = { KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null, null, null, null, KeyCode.BTN_X, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y,
            KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_L2, KeyCode.BTN_R2 };
    /**
     * Index i is the bit number in byte 0 of a 0x02 report.
     */
    private static final KeyCode mediaKeys[] = { KeyCode.MEDIA_PLAY_PAUSE, KeyCode.MEDIA_NEXT, KeyCode.MEDIA_PREVIOUS, KeyCode.VOLUME_UP, KeyCode.VOLUME_DOWN };
    public static String deviceName = "Ipega9025 HID (X Mode)";
    public static String fwswapDeviceName = "Ipega9025 HID *FWSWAP* (X Mode)";
    /**
     * Registers report ids 0x02 and 0x07 with the base class; these are the two ids handleFrame
     * reads.
     */
    static HashMap<Byte,Integer> typeMap = new HashMap<Byte,Integer>();
    private Axis leftX;
    private Axis leftY;
    private Axis rightX;
    private Axis rightY;
    /**
     * The hat nibble last applied; it starts at 0, so a first report with hat 0 leaves the D-pad
     * keys untouched.
     */
    private int lastHat;
    private KeyBinding dpadUp;
    private KeyBinding dpadDown;
    private KeyBinding dpadLeft;
    private KeyBinding dpadRight;

    static
    {
        typeMap.put((byte)0x02, 3);
        typeMap.put((byte)0x07, 8);
    }

    public static boolean isMatchingDevice(BluetoothDevice device, boolean comboMode)
    {
        // Requires combo mode, the peripheral major class, a device class of exactly 1344 and the
        // name substring in any case. The SPP driver matches the same name only under the
        // uncategorized major class, so a device can match at most one of the two.
        return (device != null && comboMode && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL && device.getBluetoothClass().getDeviceClass() == 1344
                && device.getName() != null && device.getName().toUpperCase(Locale.US).contains("IPEGA MEDIA GAMEPAD CONTROLLER"));
    }
    public Ipega9025HidDriver(BluetoothDeviceConnection identity, BluetoothDeviceManager deviceManager) throws Exception
    {
        super(identity, deviceManager, typeMap);
        identity.addressPrefix = "bt_ip9025h:";
        super.closeOnError = false;
        leftX = BluetoothDeviceConnection.createAxis(identity, AxisCode.X, 0, 255, 32, 127, false);
        leftY = BluetoothDeviceConnection.createAxis(identity, AxisCode.Y, 0, 255, 32, 127, false);
        rightX = BluetoothDeviceConnection.createAxis(identity, AxisCode.Z, 0, 255, 32, 127, false);
        rightY = BluetoothDeviceConnection.createAxis(identity, AxisCode.RZ, 0, 255, 32, 127, false);
        identity.getIdentity().getAxisPairs().add(new AxisPair(leftX, leftY));
        identity.getIdentity().getAxisPairs().add(new AxisPair(rightX, rightY));
        // The D-pad bindings are kept in fields because the hat is decoded through codeMap, not
        // looked up by key code in connection.keys.
        dpadUp = identity.addBinding(KeyCode.DPAD_UP);
        dpadDown = identity.addBinding(KeyCode.DPAD_DOWN);
        dpadLeft = identity.addBinding(KeyCode.DPAD_LEFT);
        dpadRight = identity.addBinding(KeyCode.DPAD_RIGHT);
        identity.addBindings(dpadButtonKeys);
        identity.addBindings(mediaKeys);
    }

    @Override
    public final void onSocketOpened(byte[] sockInStrm, BluetoothSocket socket, BluetoothDeviceConnection identity) throws Exception
    {
    }
    @Override
    protected final boolean handleFrame(byte devId, byte reportId, byte[] data, final int size) throws Exception
    {
        if (reportId == 0x07)
        {
            boolean sync = false;
            int value;

            value = (data[0] & 0x000000ff);
            if (leftX.value != value)
            {
                leftX.value = value;
                InputSystem.inputWriter.writeEvent(leftX.code, value, connection);
                sync = true;
            }
            value = (data[1] & 0x000000ff);
            if (leftY.value != value)
            {
                leftY.value = value;
                InputSystem.inputWriter.writeEvent(leftY.code, value, connection);
                sync = true;
            }
            value = (data[2] & 0x000000ff);
            if (rightX.value != value)
            {
                rightX.value = value;
                InputSystem.inputWriter.writeEvent(rightX.code, value, connection);
                sync = true;
            }
            value = (data[3] & 0x000000ff);
            if (rightY.value != value)
            {
                rightY.value = value;
                InputSystem.inputWriter.writeEvent(rightY.code, value, connection);
                sync = true;
            }
            if (sync)
            {
                InputSystem.inputWriter.writeEvent(SynCode.SYN_REPORT.code, connection);
            }
            // hat value is translated into a direction bit mask
            int dpad = data[4] & 0x0000000f;
            // Comparing against lastHat skips the lookup and the four setKey calls while the hat
            // has not moved.
            if (dpad != lastHat)
            {
                // The 0x0f mask keeps the index in 0 to 15. The mapped value is read as a bit
                // mask: bit 0 is right, bit 1 left, bit 2 down and bit 3 up.
                int mappedDPad = InputLogger.codeMap[dpad];
                setKey(mappedDPad & 1, dpadRight);
                setKey(mappedDPad & 2, dpadLeft);
                setKey(mappedDPad & 4, dpadDown);
                setKey(mappedDPad & 8, dpadUp); 
                lastHat = dpad;
            }

            // Sign extension of byte 5 reaches only bits above 15. For example, bytes 0x0C and
            // 0x00 give 0x0C00, which presses BTN_B (bit 10) and BTN_Y (bit 11).
            int buttons = (data[5] << 8) | (data[6] & 0x000000ff);

            for (int i = 0; i < 16; buttons >>>= 1, i++)
            {
                if (dpadButtonKeys[i] != null) setKey(buttons & 1, connection.keys[dpadButtonKeys[i].code]); 
            }
            return true;
        }
        else if (reportId == 0x02)
        {
            // Only the low five bits are read, one per key in mediaKeys order; for example 0x09
            // presses MEDIA_PLAY_PAUSE and VOLUME_UP and releases the other three.
            int mediaKeysState = data[0];
            for (int i = 0; i < 5; mediaKeysState >>>= 1, i++)
            {
                if (mediaKeys[i] != null) setKey(mediaKeysState & 1, connection.keys[mediaKeys[i].code]); 
            }
        }
        // Reached by a 0x02 report after its keys are set, and by any other report id.
        return false;
    }
    @Override
    public final String getDeviceName()
    {
        return deviceName;
    }
}
