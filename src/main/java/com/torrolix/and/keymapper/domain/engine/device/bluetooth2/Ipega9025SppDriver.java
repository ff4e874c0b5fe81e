/*
 * Describes a Bluetooth gamepad for the ReportMappedDevice base class. The base class does the
 * report decoding; this class supplies the device match, four stick axes paired as two sticks, and
 * the key list it passes to mapKey.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.Locale;

public class Ipega9025SppDriver extends ReportMappedDevice {
    private static final String TAG = Ipega9025SppDriver.class.getSimpleName();

    public static String deviceName = "Ipega9025 SPP (Y Mode)";

    public static boolean isMatchingDevice(BluetoothDevice device)
    {
        // Takes no combo-mode flag. The device must report the uncategorized major class, a device
        // class of exactly 7936, and a name containing "IPEGA MEDIA GAMEPAD CONTROLLER" in any
        // case.
        return (device != null && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED && device.getBluetoothClass().getDeviceClass() == 7936
                && device.getName() != null && device.getName().toUpperCase(Locale.US).contains("IPEGA MEDIA GAMEPAD CONTROLLER"));
    }
    public Ipega9025SppDriver(BluetoothDeviceConnection identity, BluetoothDeviceManager deviceManager) throws Exception
    {
        super(identity, deviceManager);
        identity.addressPrefix = "bt_ip9025s:";
        
        // axes is a base-class field; indices 0 and 1 form the first pair below and indices 2 and
        // 3 the second.
        axes = new Axis[4];
        axes[0] = BluetoothDeviceConnection.createAxis(identity, AxisCode.X, 0, 255, 32, 127, false);
        axes[1] = BluetoothDeviceConnection.createAxis(identity, AxisCode.Y, 0, 255, 32, 127, false);
        axes[2] = BluetoothDeviceConnection.createAxis(identity, AxisCode.Z, 0, 255, 32, 127, false);
        axes[3] = BluetoothDeviceConnection.createAxis(identity, AxisCode.RZ, 0, 255, 32, 127, false);
        identity.getIdentity().getAxisPairs().add(new AxisPair(axes[0], axes[1]));
        identity.getIdentity().getAxisPairs().add(new AxisPair(axes[2], axes[3]));

        // In every call the third argument equals 0x40 plus the second, as 5 and 0x45 here, and
        // the second values 1 to 14 are each used once.
        super.mapKey(KeyCode.DPAD_UP, 5, 0x45);
        super.mapKey(KeyCode.DPAD_DOWN, 2, 0x42);
        super.mapKey(KeyCode.DPAD_LEFT, 4, 0x44);
        super.mapKey(KeyCode.DPAD_RIGHT, 3, 0x43);
        super.mapKey(KeyCode.BTN_A, 1, 0x41);
        super.mapKey(KeyCode.BTN_B, 10, 0x4A);
        super.mapKey(KeyCode.BTN_X, 8, 0x48);
        super.mapKey(KeyCode.BTN_Y, 9, 0x49);
        super.mapKey(KeyCode.BTN_L1, 7, 0x47);
        super.mapKey(KeyCode.BTN_R1, 6, 0x46);
        super.mapKey(KeyCode.BTN_START, 11, 0x4B);
        super.mapKey(KeyCode.BTN_SELECT, 12, 0x4C);
        super.mapKey(KeyCode.BTN_L2, 13, 0x4D);
        super.mapKey(KeyCode.BTN_R2, 14, 0x4E);
    }

    @Override
    public final String getDeviceName()
    {
        return deviceName;
    }
}
