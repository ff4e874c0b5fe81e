/*
 * Driver for one serial gamepad family that maps buttons and four 0-to-255 axes onto the
 * report-mapping base class. The constructor fills the axis array and the key table. findFrameEnd
 * logs each raw buffer before letting the base class parse it.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.Locale;

public class LemonBluetoothDevice extends ReportMappedDevice {
    private static final String TAG = LemonBluetoothDevice.class.getSimpleName();


    /**
     * Matches only non-null devices that have one of two specific class pairs and whose name,
     * upper-cased with Locale.US, contains the marker string, so the name check ignores case.
     */
    public static boolean isLemonDevice(BluetoothDevice device) {
        return device != null && ((device.getBluetoothClass().getMajorDeviceClass() == 7936 && device.getBluetoothClass().getDeviceClass() == 7936) || device.getBluetoothClass().getMajorDeviceClass() == 556 && device.getBluetoothClass().getDeviceClass() == 283)
                && device.getName() != null && device.getName().toUpperCase(Locale.US).contains("LEMON JOYS");
    }


    /**
     * Shared by every instance through getDeviceName, so assigning it renames all of them.
     */
    public static String deviceName="Lemon SPP (X Mode)";
    @Override
    public final String getDeviceName() {
        return LemonBluetoothDevice.deviceName;
    }

    @Override
    public final int findFrameEnd(byte[] data, final int bytesRead) {
        // Logs the whole bufferSize() bytes, not just the bytesRead valid ones, then delegates
        // parsing unchanged.
        InputLogger.logInputData(data, connection, bufferSize());

        return super.findFrameEnd(data, bytesRead);


    }


    public LemonBluetoothDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager engine) throws Exception {
        super(connection, engine);

        connection.addressPrefix = "bt_lemons:";

        // Four axes, each ranging from 0 to 255, paired X with Y and Z with RZ in the connection
        // identity below.
        axes = new Axis[4];
        int def = 32;


        axes[0] = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, 0, 255, def, 127, false);
        axes[1] = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, 0, 255, def, 127, false);
        axes[2] = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, 0, 255, def, 127, false);
        axes[3] = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, 0, 255, def, 127, false);


        connection.getIdentity().getAxisPairs().add(new AxisPair(axes[0], axes[1]));
        connection.getIdentity().getAxisPairs().add(new AxisPair(axes[2], axes[3]));


        // The second argument is written as group*4+index; for example 1*4+1 = 5 here, and
        // BTN_THUMBR uses 5*4+1 = 21.
        super.mapKey(KeyCode.DPAD_UP, 1 * 4 + 1, 0x45);
        super.mapKey(KeyCode.DPAD_DOWN, 0 * 4 + 2, 0x42);
        super.mapKey(KeyCode.DPAD_LEFT, 1 * 4 + 0, 0x44);
        super.mapKey(KeyCode.DPAD_RIGHT, 0 * 4 + 3, 0x43);

        super.mapKey(KeyCode.BTN_Y, 0 * 4 + 1, 0x41);
        super.mapKey(KeyCode.BTN_B, 2 * 4 + 2, 0x4a);

        super.mapKey(KeyCode.BTN_X, 2 * 4 + 0, 0x48);
        super.mapKey(KeyCode.BTN_A, 2 * 4 + 1, 0x49);


        super.mapKey(KeyCode.BTN_L1, 1 * 4 + 3, 0x47);
        super.mapKey(KeyCode.BTN_R1, 1 * 4 + 2, 0x46);

        super.mapKey(KeyCode.BTN_START, 2 * 4 + 3, 0x4b);
        super.mapKey(KeyCode.BTN_SELECT, 3 * 4 + 0, 0x4c);

        super.mapKey(KeyCode.BTN_THUMBL, 3 * 4 + 3, 0x4f);
        super.mapKey(KeyCode.BTN_THUMBR, 5 * 4 + 1, 0x25);
    }
}
