/*
 * Decodes a serial button protocol. findFrameEnd scans the buffered bytes for fixed-shape 7- or
 * 8-byte frames and turns each into a button word, and pressButtons maps that word's bits onto
 * twelve bindings registered in the constructor. Unlike the other handlers here, this class does
 * not set closeOnError, and isGametelSpp takes no preferMatch flag.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.Locale;

public class GametelSppDevice extends BluetoothConnection {
    public static String deviceName = "Gametel SPP (Mode Android/Y)";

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

    public GametelSppDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception {
        super(connection, manager);

        connection.addressPrefix = "bt_gmtspp:";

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
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    public static boolean isGametelSpp(BluetoothDevice bdev) {
        return bdev != null &&
                bdev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE &&
                bdev.getBluetoothClass().getDeviceClass() == (BluetoothClass.Device.Major.PHONE | 0x000C) &&
                bdev.getName() != null &&
                bdev.getName().toUpperCase(Locale.US).contains("GAMETEL");
    }

    @Override
    protected final int findFrameEnd(byte[] buffer, int buflen) {
        // Fewer than 7 bytes returns buflen untouched; otherwise 0 is returned whatever the loop
        // found.
        if (buflen >= 7) {
            int i = 0;
            // dirty sane check
            while (i + 7 <= buflen &&
                    buffer[i] == 2 &&
                    buffer[i + 3] == 17) {
                // A frame starts with 2 and has 17 at offset 3. If offset 6 holds 3, the frame is
                // 7 bytes long and offsets 4 and 5 form the word high byte first, e.g. 0x20 then
                // 0x01 give 8193.
                if (buffer[i + 6] == 3) {
                    pressButtons(((buffer[i + 4] & 0xff) << 8) | (buffer[i + 5] & 0xff));
                    i += 7;
                } else if (buflen > i + 7 && buffer[i + 7] == 3) {
                    if (buffer[i + 4] == 0) {
                        pressButtons(2);
                    } else if (buffer[i + 4] == 1) {
                        pressButtons(258);
                    } else {
                        pressButtons(((buffer[i + 5] & 0xff) << 8) | (buffer[i + 6] & 0xff));
                    }
                    i += 8;
                } else {
                    // A frame with neither terminator passes an all-zero word, clearing every bit,
                    // and stops scanning.
                    pressButtons(0);
                    break;
                }
            }

            return 0;
        }

        return buflen;
    }

    /**
     * Bits 0 to 9 go to up, down, left, right, L1, Y, A, X, B, R1. The three bare shifts skip bits
     * 10 to 12, so bit 13 is Select and bit 14 is Start. Word 8193 thus sets up and Select and
     * passes 0 for the rest.
     */
    private void pressButtons(int b) {
        pressBit(b & 0x1, dpadUp);
        pressBit((b >>>= 1) & 0x1, dpadDown);
        pressBit((b >>>= 1) & 0x1, dpadLeft);
        pressBit((b >>>= 1) & 0x1, dpadRight);
        pressBit((b >>>= 1) & 0x1, btnL1);
        pressBit((b >>>= 1) & 0x1, btnY);
        pressBit((b >>>= 1) & 0x1, btnA);
        pressBit((b >>>= 1) & 0x1, btnX);
        pressBit((b >>>= 1) & 0x1, btnB);
        pressBit((b >>>= 1) & 0x1, btnR1);

        b >>>= 1;
        b >>>= 1;
        b >>>= 1;
        pressBit(b & 0x1, btnSelect);
        pressBit((b >>>= 1) & 0x1, btnStart);
    }

    @Override
    public final void onSocketOpened(byte[] buffer, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
    }
}
