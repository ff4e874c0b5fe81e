/*
 * Recognizes the BGP100 pad by name and registers fixed report codes for its D-pad and seven
 * buttons in the handler table of ReportMappedDevice, so that class's findFrameEnd does the
 * parsing. handleKey is overridden so axis records produce nothing.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.Locale;

public class Bgp100Device extends ReportMappedDevice {


    /**
     * Matches the name in any case; a null device or a device with no name gives false.
     */
    public static boolean isBgp100(BluetoothDevice dev) {
        return dev != null && dev.getName() != null && dev.getName().toUpperCase(Locale.US).contains("BGP100");
    }

    public Bgp100Device(BluetoothDeviceConnection connection, BluetoothDeviceManager engine) throws Exception {
        super(connection, engine);

        connection.addressPrefix = "bt_bgp:";

        // Each press code is its release code plus 64; for example 186 sets DPAD_UP to 0 and 250
        // sets it to 1.
        mapKey(KeyCode.DPAD_UP, 186, 250);
        mapKey(KeyCode.DPAD_DOWN, 189, 253);
        mapKey(KeyCode.DPAD_LEFT, 187, 251);
        mapKey(KeyCode.DPAD_RIGHT, 188, 252);

        mapKey(KeyCode.BTN_A, 182, 246);

        mapKey(KeyCode.BTN_B, 181, 245);
        mapKey(KeyCode.BTN_C, 183, 247);
        mapKey(KeyCode.BTN_X, 190, 254);

        mapKey(KeyCode.BTN_L1, 184, 248);

        mapKey(KeyCode.BTN_R1, 185, 249);

        mapKey(KeyCode.BTN_START, 180, 244);
    }

    @Override
    public final boolean handleKey(int device_key, int state) {
        return false;
    }

    @Override
    public final String getDeviceName() {
        return "BGP 100";
    }

}
