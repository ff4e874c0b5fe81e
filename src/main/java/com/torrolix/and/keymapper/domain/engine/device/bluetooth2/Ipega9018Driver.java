/*
 * Turns a Bluetooth gamepad's 0x07 input reports into stick, D-pad and button events on the
 * connection held by the BluetoothStreamDevice base class. The constructor creates four stick
 * axes, pairs them as two sticks and binds the D-pad and button keys. handleFrame reads each
 * report byte by byte. It writes an event only for an axis whose value changed, then one
 * SYN_REPORT, and passes every key bit to setKey. isMatchingDevice is the static test for choosing
 * this driver, and it can match only in combo mode.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import com.torrolix.and.keymapper.InputSystem;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.HashMap;
import java.util.Locale;

public class Ipega9018Driver extends BluetoothStreamDevice {
    /**
     * Index i is the bit number in the D-pad byte, so bit 0 is up and bit 3 is left.
     */
    private static final KeyCode dpadKeys[] = { KeyCode.DPAD_UP, KeyCode.DPAD_RIGHT, KeyCode.DPAD_DOWN, KeyCode.DPAD_LEFT };
    /**
     * Index i is the bit number in the 16-bit button word built from bytes 5 and 6; null slots are
     * bits 2 to 7, 14 and 15, which produce no key.
     */
    private static final KeyCode buttonKeys[] = { KeyCode.BTN_SELECT, KeyCode.BTN_START, null, null, null, null, null, null, KeyCode.BTN_X, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y, KeyCode.BTN_L1, KeyCode.BTN_R1, null, null };

    public static String nameFragment = "pega";
    public static String deviceName = "Ipega 9018 (TEST)";
    /**
     * Handed to the base constructor; the static block registers report id 0x07, the only id
     * handleFrame accepts.
     */
    static HashMap<Byte,Integer> typeMap = new HashMap<Byte,Integer>();
    
    private Axis leftX;
    private Axis leftY;
    private Axis rightX;
    private Axis rightY;
    static
    {
        typeMap.put((byte)0x07, 8);
    }

    public static boolean isMatchingDevice(BluetoothDevice device, boolean comboMode)
    {
        // Upper-casing with Locale.US keeps the result the same whatever the device locale; it is
        // a substring test, so any name containing "pega" in any case passes.
        return (device != null && comboMode && device.getName() != null && device.getName().toUpperCase(Locale.US).contains(nameFragment.toUpperCase(Locale.US)));
    }
    public Ipega9018Driver(BluetoothDeviceConnection identity, BluetoothDeviceManager deviceManager) throws Exception
    {
        super(identity, deviceManager, typeMap);
        identity.addressPrefix = "bt_ip9018h:";
        super.closeOnError = false;
        leftX = BluetoothDeviceConnection.createAxis(identity, AxisCode.X, 0, 255, 32, 127, false);
        leftY = BluetoothDeviceConnection.createAxis(identity, AxisCode.Y, 0, 255, 32, 127, false);
        rightX = BluetoothDeviceConnection.createAxis(identity, AxisCode.Z, 0, 255, 32, 127, false);
        rightY = BluetoothDeviceConnection.createAxis(identity, AxisCode.RZ, 0, 255, 32, 127, false);
        identity.getIdentity().getAxisPairs().add(new AxisPair(leftX, leftY));
        identity.getIdentity().getAxisPairs().add(new AxisPair(rightX, rightY));
        identity.addBindings(dpadKeys);
        identity.addBindings(buttonKeys);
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
            // The axis value field holds the last value sent, so a stick byte that has not changed
            // writes no event.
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
            // One SYN_REPORT closes all axis changes in this report; if no axis moved, none is
            // written.
            if (sync)
            {
                InputSystem.inputWriter.writeEvent(SynCode.SYN_REPORT.code, connection);
            }
            // one bit per direction; 0x88 is treated as no direction pressed
            int dpad = data[4] & 0x000000ff;
            if (dpad == 0x88) dpad = 0;
            // Only the low four bits are read, one shifted out per pass; for example 0x03 presses
            // up and right and releases down and left.
            for (int i = 0; i < 4; dpad >>>= 1, i++)
            {
                setKey(dpad & 1, connection.keys[dpadKeys[i].code]);
            }
            // Byte 5 gives bits 8 to 15 and byte 6 gives bits 0 to 7; sign extension of byte 5
            // reaches only bits above 15, which the 16 passes never read. For example, 0x01 and
            // 0x02 give 0x0102, which presses BTN_START (bit 1) and BTN_X (bit 8).
            int buttons = (data[5] << 8) | (data[6] & 0x000000ff);

            for (int i = 0; i < 16; buttons >>>= 1, i++)
            {
                if (buttonKeys[i] != null) setKey(buttons & 1, connection.keys[buttonKeys[i].code]); 
            }
            // True marks the report as handled; any other report id falls through to false.
            return true;
        }
        return false;
    }
    @Override
    public final String getDeviceName()
    {
        return deviceName;
    }
}
