/*
 * Adapts a keyboard-mode controller by mapping twelve incoming key codes to key bindings in the
 * inherited keyMap. It also offers a static Bluetooth class and name test that selects this
 * handler. Only construction and the name are defined here; the handling of incoming codes comes
 * from MappedKeyDevice.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.Locale;

public class GametelKeyboardDevice extends MappedKeyDevice {

    public static String deviceName = "Gametel HID Keyboard (Mode A)";

    public GametelKeyboardDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception {
        super(connection, manager);

        connection.addressPrefix = "bt_gmtkhid:";

        // Keys are the incoming codes, and values are the bindings just registered on the
        // connection.
        keyMap.put(82, connection.addBinding(KeyCode.DPAD_UP));
        keyMap.put(81, connection.addBinding(KeyCode.DPAD_DOWN));
        keyMap.put(80, connection.addBinding(KeyCode.DPAD_LEFT));
        keyMap.put(79, connection.addBinding(KeyCode.DPAD_RIGHT));

        keyMap.put(29, connection.addBinding(KeyCode.BTN_A));
        keyMap.put(27, connection.addBinding(KeyCode.BTN_B));
        keyMap.put(4, connection.addBinding(KeyCode.BTN_X));
        keyMap.put(22, connection.addBinding(KeyCode.BTN_Y));

        keyMap.put(44, connection.addBinding(KeyCode.BTN_SELECT));
        keyMap.put(40, connection.addBinding(KeyCode.BTN_START));
        keyMap.put(20, connection.addBinding(KeyCode.BTN_L1));
        keyMap.put(26, connection.addBinding(KeyCode.BTN_R1));

        closeOnError = false;

        // Called last, after every keyMap entry and closeOnError are set, so whatever it reads
        // from them is already final.
        syncKeys();
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    public static boolean isGametelKeyboard(BluetoothDevice bdev, boolean preferMatch) {
        // Same test as the gamepad variant except that the device class must equal PERIPHERAL ORed
        // with 0x0040. preferMatch must be true, and the name must contain the marker regardless
        // of case.
        return bdev != null && preferMatch &&
                bdev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL &&
                bdev.getBluetoothClass().getDeviceClass() == (BluetoothClass.Device.Major.PERIPHERAL | 0x0040) &&
                bdev.getName() != null &&
                bdev.getName().toUpperCase(Locale.US).contains("GAMETEL");
    }
}
