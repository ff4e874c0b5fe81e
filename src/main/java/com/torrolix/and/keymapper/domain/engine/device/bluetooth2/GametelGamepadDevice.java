/*
 * Maps a HID gamepad's two-byte button report onto twelve key bindings. The constructor registers
 * the bindings on the connection and hands a one-entry codeMap to the base class. handleFrame then
 * reads one bit per button from the first two bytes of each frame and passes each bit to pressBit.
 * isGametelGamepad is a static test on the device's Bluetooth class and name that selects this
 * handler.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.HashMap;
import java.util.Locale;

public class GametelGamepadDevice extends BluetoothStreamDevice {
    protected static final String TAG = GametelGamepadDevice.class.getSimpleName();

    public static String deviceName = "Gametel HID Gamepad (Mode B)";

    static HashMap<Byte, Integer> codeMap = new HashMap<Byte, Integer>();

    static {
        codeMap.put((byte) 1, 2);
    }

    public GametelGamepadDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception {
        super(connection, manager, codeMap);

        connection.addressPrefix = "bt_gmtghid:";

        btnX = connection.addBinding(KeyCode.BTN_X);
        btnY = connection.addBinding(KeyCode.BTN_Y);
        btnA = connection.addBinding(KeyCode.BTN_A);
        btnB = connection.addBinding(KeyCode.BTN_B);
        btnSelect = connection.addBinding(KeyCode.BTN_SELECT);
        btnStart = connection.addBinding(KeyCode.BTN_START);
        btnL1 = connection.addBinding(KeyCode.BTN_L1);
        btnR1 = connection.addBinding(KeyCode.BTN_R1);

        dpadUp = connection.addBinding(KeyCode.DPAD_UP);
        dpadDown = connection.addBinding(KeyCode.DPAD_DOWN);
        dpadLeft = connection.addBinding(KeyCode.DPAD_LEFT);
        dpadRight = connection.addBinding(KeyCode.DPAD_RIGHT);

        closeOnError = false;
    }

    @Override
    public final void onSocketOpened(byte[] buffer, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
    }

    private KeyBinding btnX;
    private KeyBinding btnY;
    private KeyBinding btnA;
    private KeyBinding btnB;
    private KeyBinding btnSelect;
    private KeyBinding btnStart;
    private KeyBinding btnL1;
    private KeyBinding btnR1;
    private KeyBinding dpadUp;
    private KeyBinding dpadDown;
    private KeyBinding dpadLeft;
    private KeyBinding dpadRight;

    @Override
    protected final boolean handleFrame(byte report, byte responseType, byte buffer[], int valid) throws Exception {
        // no other reports ckecked
        int bits = buffer[0];
        // Byte 0, bits 0 to 7 in order: B, X, Y, A, L1, R1, Select, Start. The byte is
        // sign-extended to int, but only its low eight bits are ever read, so the extension has no
        // effect.
        boolean res = pressBit(bits & 0x1, btnB);
        // pressBit is written first in each || so it always runs; with res first, every button
        // after the first call to return true would be skipped.
        res = (pressBit((bits >>>= 1) & 0x1, btnX)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, btnY)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, btnA)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, btnL1)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, btnR1)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, btnSelect)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, btnStart)) || res;

        // Byte 1, bits 0 to 3: right, left, down, up, and its upper bits are ignored. The result
        // is true when any pressBit call returned true.
        bits = buffer[1];
        res = (pressBit(bits & 0x1, dpadRight)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, dpadLeft)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, dpadDown)) || res;
        res = (pressBit((bits >>>= 1) & 0x1, dpadUp)) || res;
        return res;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    public static boolean isGametelGamepad(BluetoothDevice bdev, boolean preferMatch) {
        // Matches only when preferMatch is true, the major class is PERIPHERAL, the full device
        // class equals PERIPHERAL ORed with 0x0008, and the name upper-cased under Locale.US
        // contains the fixed marker, so letter case does not matter.
        return bdev != null && preferMatch &&
                bdev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL &&
                bdev.getBluetoothClass().getDeviceClass() == (BluetoothClass.Device.Major.PERIPHERAL | 0x0008) &&
                bdev.getName() != null &&
                bdev.getName().toUpperCase(Locale.US).contains("GAMETEL");
    }
}
