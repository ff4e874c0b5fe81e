/*
 * Turns keyboard and media-key reports from a Bluetooth stream device into key presses and
 * releases written through engine.writer. The constructor registers every key with the connection
 * and builds two lookup tables: keyBindings, indexed by the key byte a keyboard report carries,
 * and consumerBindings, indexed by bit position in a 24-bit media-key mask. handleFrame decodes
 * frame id 1 as a modifier byte followed by pressed-key bytes, and frame id 2 as that mask. For
 * frame id 1, KeyBinding.value holds per-key state across frames (0 up, 1 down) and serves as a
 * scratch mark while a frame is compared with the previous one.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.HashMap;

public class BluetoothKeyboard extends BluetoothStreamDevice {
    /**
     * Returned by getDeviceName; being static and public, reassigning it renames every instance at
     * once.
     */
    public static String keyboardName = "Keyboard";
    public static String keyboardId = "xx_keyboard";

    /**
     * Static, so every keyboard instance shares it and hands the same table to the superclass:
     * frame id 1 (keyboard) is paired with 8 and frame id 2 (media keys) with 3.
     */
    static HashMap<Byte, Integer> usageMap = new HashMap<Byte, Integer>();

    static{
        // Teclado
        usageMap.put((byte)1, 8);  // Base

        // Multimedia
        usageMap.put((byte)2, 3);  // Base
    }
    /**
     * 256 slots, so any key byte masked to 0..255 indexes it without a bounds error; unassigned
     * slots stay null and such bytes are ignored.
     */
    private KeyBinding[] keyBindings = new KeyBinding[256];
    /**
     * Slot i answers bit i of the 24-bit media mask; null slots mean that bit is ignored.
     */
    private KeyBinding[] consumerBindings = new KeyBinding[24];
    public BluetoothKeyboard(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception {
        super(connection, manager, usageMap);


        connection.addressPrefix = "bt_keyb:";

        // Each slot number is the byte a report sends for that key; for example, a report byte 4
        // looks up slot 4, which holds the A binding.
        keyBindings[30] = connection.addBinding(KeyCode.NUMBER_1);keyBindings[31] = connection.addBinding(KeyCode.NUMBER_2);keyBindings[32] = connection.addBinding(KeyCode.NUMBER_3);keyBindings[33] = connection.addBinding(KeyCode.NUMBER_4);
        keyBindings[34] = connection.addBinding(KeyCode.NUMBER_5);keyBindings[35] = connection.addBinding(KeyCode.NUMBER_6);keyBindings[36] = connection.addBinding(KeyCode.NUMBER_7);keyBindings[37] = connection.addBinding(KeyCode.NUMBER_8);
        keyBindings[38] = connection.addBinding(KeyCode.NUMBER_9);keyBindings[39] = connection.addBinding(KeyCode.NUMBER_0);keyBindings[20] = connection.addBinding(KeyCode.Q);keyBindings[26] = connection.addBinding(KeyCode.W);
        keyBindings[8] = connection.addBinding(KeyCode.E);keyBindings[21] = connection.addBinding(KeyCode.R);keyBindings[23] = connection.addBinding(KeyCode.T);keyBindings[28] = connection.addBinding(KeyCode.Y);
        keyBindings[24] = connection.addBinding(KeyCode.U);keyBindings[12] = connection.addBinding(KeyCode.I);keyBindings[18] = connection.addBinding(KeyCode.O);keyBindings[19] = connection.addBinding(KeyCode.P);
        keyBindings[4] = connection.addBinding(KeyCode.A);keyBindings[22] = connection.addBinding(KeyCode.S);keyBindings[7] = connection.addBinding(KeyCode.D);keyBindings[9] = connection.addBinding(KeyCode.F);
        keyBindings[10] = connection.addBinding(KeyCode.G);keyBindings[11] = connection.addBinding(KeyCode.H);keyBindings[13] = connection.addBinding(KeyCode.J);keyBindings[14] = connection.addBinding(KeyCode.K);
        keyBindings[15] = connection.addBinding(KeyCode.L);keyBindings[42] = connection.addBinding(KeyCode.DELETE);keyBindings[29] = connection.addBinding(KeyCode.Z);keyBindings[27] = connection.addBinding(KeyCode.X);
        keyBindings[6] = connection.addBinding(KeyCode.C);keyBindings[25] = connection.addBinding(KeyCode.V);keyBindings[5] = connection.addBinding(KeyCode.B);keyBindings[17] = connection.addBinding(KeyCode.N);
        keyBindings[16] = connection.addBinding(KeyCode.M);keyBindings[54] = connection.addBinding(KeyCode.COMMA);keyBindings[55] = connection.addBinding(KeyCode.DOT);keyBindings[40] = connection.addBinding(KeyCode.ENTER);
        keyBindings[51] = connection.addBinding(KeyCode.SEMICOLON);keyBindings[82] = connection.addBinding(KeyCode.DPAD_UP);keyBindings[81] = connection.addBinding(KeyCode.DPAD_DOWN);keyBindings[80] = connection.addBinding(KeyCode.DPAD_LEFT);
        keyBindings[79] = connection.addBinding(KeyCode.DPAD_RIGHT);keyBindings[75] = connection.addBinding(KeyCode.PAGE_UP);keyBindings[78] = connection.addBinding(KeyCode.PAGE_DOWN);keyBindings[74] = connection.addBinding(KeyCode.MOVE_HOME);
        keyBindings[77] = connection.addBinding(KeyCode.MOVE_END);keyBindings[41] = connection.addBinding(KeyCode.ESC);keyBindings[43] = connection.addBinding(KeyCode.TAB);keyBindings[73] = connection.addBinding(KeyCode.INSERT);
        keyBindings[52] = connection.addBinding(KeyCode.APOSTROPHE);keyBindings[53] = connection.addBinding(KeyCode.GRAVE);keyBindings[47] = connection.addBinding(KeyCode.LEFTBRACE);keyBindings[48] = connection.addBinding(KeyCode.RIGHTBRACE);
        keyBindings[49] = connection.addBinding(KeyCode.BACKSLASH);keyBindings[56] = connection.addBinding(KeyCode.SLASH);keyBindings[45] = connection.addBinding(KeyCode.MINUS);keyBindings[46] = connection.addBinding(KeyCode.EQUALS);
        keyBindings[44] = connection.addBinding(KeyCode.SPACE);keyBindings[58] = connection.addBinding(KeyCode.F1);keyBindings[59] = connection.addBinding(KeyCode.F2);keyBindings[60] = connection.addBinding(KeyCode.F3);
        keyBindings[61] = connection.addBinding(KeyCode.F4);keyBindings[62] = connection.addBinding(KeyCode.F5);keyBindings[63] = connection.addBinding(KeyCode.F6);keyBindings[64] = connection.addBinding(KeyCode.F7);
        keyBindings[65] = connection.addBinding(KeyCode.F8);keyBindings[66] = connection.addBinding(KeyCode.F9);keyBindings[67] = connection.addBinding(KeyCode.F10);keyBindings[68] = connection.addBinding(KeyCode.F11);
        keyBindings[69] = connection.addBinding(KeyCode.F12);
        // applyModifier finds these by code in connection.keys.
        connection.addBindings(new KeyCode[]{KeyCode.LEFTCTRL, KeyCode.RIGHTCTRL, KeyCode.LEFTSHIFT, KeyCode.RIGHTSHIFT, KeyCode.LEFTALT, KeyCode.RIGHTALT, KeyCode.LEFTMETA, KeyCode.RIGHTMETA});


        // Bits 0-7 and 10-15 are left unbound, so only bits 8, 9 and 16-23 produce events.
        consumerBindings[0] = null;
        consumerBindings[1] = null;
        consumerBindings[2] = null;
        consumerBindings[3] = null;
        consumerBindings[4] = null;
        consumerBindings[5] = null;
        consumerBindings[6] = null;
        consumerBindings[7] = null;
        consumerBindings[8] = connection.addBinding(KeyCode.ENVELOPE);
        consumerBindings[9] = connection.addBinding(KeyCode.HOME);
        consumerBindings[10] = null;
        consumerBindings[11] = null;
        consumerBindings[12] = null;
        consumerBindings[13] = null;
        consumerBindings[14] = null;
        consumerBindings[15] = null;
        consumerBindings[16] = connection.addBinding(KeyCode.VOLUME_UP);
        consumerBindings[17] = connection.addBinding(KeyCode.VOLUME_DOWN);
        consumerBindings[18] = connection.addBinding(KeyCode.VOLUME_MUTE);
        consumerBindings[19] = connection.addBinding(KeyCode.MEDIA_NEXT);
        consumerBindings[20] = connection.addBinding(KeyCode.MEDIA_PLAY_PAUSE);
        consumerBindings[21] = connection.addBinding(KeyCode.MEDIA_PREVIOUS);
        consumerBindings[22] = connection.addBinding(KeyCode.MEDIA_STOP);
        consumerBindings[23] = connection.addBinding(KeyCode.MENU);
    }

    @Override
    protected final boolean handleFrame(byte pipe, byte frame_id, byte [] data, int ipos) throws Exception {
        boolean handled = false;

        if (frame_id == 1) {                    // Teclado
            // Keyboard frames shorter than 5 bytes are skipped, and handleFrame then returns
            // false.
            if ((data.length >= 5)) {
                int value = data[0];

                // Masks the signed byte to 0..255 so the bit tests below see the plain modifier
                // bits.
                value = value & 0xFF;

                // Low nibble is the left-hand modifiers and high nibble the right-hand ones; for
                // example, 0x22 reports both shifts down. Every bit goes to handleButton on each
                // frame, whether set or clear.
                applyModifier(value, 1, KeyCode.LEFTCTRL);
                applyModifier(value, 16, KeyCode.RIGHTCTRL);
                applyModifier(value, 2, KeyCode.LEFTSHIFT);
                applyModifier(value, 32, KeyCode.RIGHTSHIFT);
                applyModifier(value, 4, KeyCode.LEFTALT);
                applyModifier(value, 64, KeyCode.RIGHTALT);
                applyModifier(value, 8, KeyCode.LEFTMETA);
                applyModifier(value, 128, KeyCode.RIGHTMETA);

                // Mark phase: every key that was down goes to -1000, so the next passes can tell
                // held keys from released ones.
                for (KeyBinding keyBinding : keyBindings)
                    if (keyBinding != null)
                        if (keyBinding.value > 0) keyBinding.value = -1000;     // Marca como without hit

                // Byte 1 is never read; bytes from index 2 each name one pressed key, and 0 marks
                // an empty slot.
                for (int n = 2; n < data.length; n++) {
                    if (data[n] != 0) {
                        // The & 0xFF keeps bytes above 127 from becoming negative indexes.
                        KeyBinding keyBinding = keyBindings[data[n] & 0xFF];

                        // A new press goes from 0 to 1, and a held key from -1000 to -999; a byte
                        // repeated in one report only pushes the value further, which the next
                        // pass folds back to 1.
                        if (keyBinding != null)
                            if (keyBinding.value == 0) keyBinding.value = 1;
                            else keyBinding.value++;
                    }
                }

                // Resolve phase, traced for a held A, a released B and a new C: A at -999 becomes
                // 1 silently, B at -1000 becomes 0 and writes 0, C at 1 writes 1.
                for (KeyBinding keyBinding : keyBindings) {
                    if (keyBinding != null) {
                        if (keyBinding.value > 0) {
                            keyBinding.value = 1;

                            engine.writer.writeKey(keyBinding.code, 1, connection);
                        } else if (keyBinding.value == -1000) {    // Si con -1000 es porque esta pendiente de soltar
                            keyBinding.value = 0;

                            engine.writer.writeKey(keyBinding.code, 0, connection);
                        } else {
                            // Reached with -999 for a key still held, which becomes 1, and with
                            // state 0, which stays 0. Nothing is written.
                            if (keyBinding.value != 0) keyBinding.value = 1;     // borrado marker
                        }
                    }
                }

                handled = true;
            }
        } else if (frame_id == 2) {

            if (data.length >= 3) {

                // Packs the three bytes big-endian, so data[0] holds bits 16-23; for example,
                // {0x00, 0x01, 0x00} gives 256, which is bit 8 (ENVELOPE).
                int value = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);

                // Each bound bit is reported on every frame, so a bit that clears releases its
                // key.
                for (int i = 0; i < consumerBindings.length; i++) {
                    KeyBinding keyBinding = consumerBindings[i];

                    int mask = (1 << i) & value;

                    // A set bit passes 1 to handleButton and a cleared bit passes 0.
                    if (keyBinding != null) handleButton((mask == 0) ? 0 : 1, keyBinding);
                }

                handled = true;
            }
        }

        // False for any frame id other than 1 or 2 and for frames too short to decode.
        return handled;
    }

    /**
     * Turns one modifier bit into 1 or 0 and passes it to handleButton with the binding looked up
     * in connection.keys by the key's code.
     */
    private void applyModifier(int data, int bitmask, KeyCode keyCode) {
        int m;
        boolean state = (data & bitmask) != 0;
        m = (state) ? 1 : 0;

        handleButton(m, connection.keys[keyCode.code]);
    }

    @Override
    public final String getDeviceName() {
        return keyboardName;
    }

    @Override
    public final void onSocketOpened(byte[] data, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception { }
}
