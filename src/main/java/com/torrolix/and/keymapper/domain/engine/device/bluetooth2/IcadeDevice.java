/*
 * Handles a device that reports each button change as a single code byte, where every mapped code
 * carries a fixed bit value, 1 or 0, for one button. The constructor registers twelve bindings and
 * turns them into a 256-entry lookup table via buildBindings. handleFrame looks up the first
 * nonzero byte of a frame in that table and hands its bit and binding to pressBit. isIcade selects
 * this handler by device name alone.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.HashMap;
import java.util.Locale;

public class IcadeDevice extends BluetoothStreamDevice {
    public static final String TAG = IcadeDevice.class.getName();

    public static String deviceName = "Icade";

    static HashMap<Byte, Integer> codeMap = new HashMap<Byte, Integer>();

    static {
        codeMap.put((byte) 1, 8);
    }

    private final PadBinding[] bindings;

    public static boolean isIcade(BluetoothDevice bluetoothDevice, boolean preferMatch) {
        // Requires preferMatch and a name containing the marker in any letter case; unlike the
        // other name tests here, it does not look at the Bluetooth class.
        return bluetoothDevice != null &&
                preferMatch &&
                bluetoothDevice.getName() != null &&
                bluetoothDevice.getName().toUpperCase(Locale.US).contains("ICADE");
    }

    public IcadeDevice(BluetoothDeviceConnection c, BluetoothDeviceManager m) throws Exception {
        super(c, m, codeMap);
        c.addressPrefix = "bt_ica:";

        // Arguments must follow buildBindings' parameter order, which puts C before X and ends
        // with select then start; a swap maps codes to the wrong buttons without any error.
        bindings = buildBindings(
                c.addBinding(KeyCode.DPAD_UP),
                c.addBinding(KeyCode.DPAD_DOWN),
                c.addBinding(KeyCode.DPAD_LEFT),
                c.addBinding(KeyCode.DPAD_RIGHT),
                c.addBinding(KeyCode.BTN_A),
                c.addBinding(KeyCode.BTN_B),
                c.addBinding(KeyCode.BTN_C),
                c.addBinding(KeyCode.BTN_X),
                c.addBinding(KeyCode.BTN_Y),
                c.addBinding(KeyCode.BTN_Z),
                c.addBinding(KeyCode.BTN_SELECT),
                c.addBinding(KeyCode.BTN_START));
    }

    public static PadBinding[] buildBindings(KeyBinding keyUp, KeyBinding keyDown, KeyBinding keyLeft, KeyBinding keyRight, KeyBinding keyA, KeyBinding keyB, KeyBinding keyC, KeyBinding keyX, KeyBinding keyY, KeyBinding keyZ, KeyBinding keySelect, KeyBinding keyStart) {
        // Indexed by the unsigned byte value. Each of the twelve buttons gets two entries, bit 1
        // and bit 0, e.g. 26 gives up with 1 and 8 gives up with 0. Unlisted indexes stay null.
        PadBinding[] padBindingTable = new PadBinding[256];

        padBindingTable[26] = new PadBinding(keyUp, 1);
        padBindingTable[8] = new PadBinding(keyUp, 0);
        padBindingTable[27] = new PadBinding(keyDown, 1);
        padBindingTable[29] = new PadBinding(keyDown, 0);
        padBindingTable[4] = new PadBinding(keyLeft, 1);
        padBindingTable[20] = new PadBinding(keyLeft, 0);
        padBindingTable[7] = new PadBinding(keyRight, 1);
        padBindingTable[6] = new PadBinding(keyRight, 0);
        padBindingTable[28] = new PadBinding(keyA, 1);
        padBindingTable[23] = new PadBinding(keyA, 0);
        padBindingTable[24] = new PadBinding(keyB, 1);
        padBindingTable[9] = new PadBinding(keyB, 0);
        padBindingTable[12] = new PadBinding(keyC, 1);
        padBindingTable[16] = new PadBinding(keyC, 0);
        padBindingTable[18] = new PadBinding(keyStart, 1);
        padBindingTable[10] = new PadBinding(keyStart, 0);
        padBindingTable[11] = new PadBinding(keyX, 1);
        padBindingTable[21] = new PadBinding(keyX, 0);
        padBindingTable[13] = new PadBinding(keyY, 1);
        padBindingTable[17] = new PadBinding(keyY, 0);
        padBindingTable[14] = new PadBinding(keyZ, 1);
        padBindingTable[19] = new PadBinding(keyZ, 0);
        padBindingTable[15] = new PadBinding(keySelect, 1);
        padBindingTable[25] = new PadBinding(keySelect, 0);

        return padBindingTable;
    }

    @Override
    public final void onSocketOpened(byte[] buffer, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
    }

    @Override
    protected final boolean handleFrame(byte headerByte, byte responseType, byte[] sbuffer, int valid) throws Exception {
        // Applies the binding of the first non-zero key code that has one
        if (responseType == 1 && valid >= 5) {
            for (int i = 2; i < valid; i++) {
                if (sbuffer[i] != 0) {
                    // & 0xff turns a negative byte into 128 to 255, so the index is never
                    // negative.
                    PadBinding b = bindings[sbuffer[i] & 0xff];
                    if (b != null) {
                        pressBit(b.code, b.button);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }
}
