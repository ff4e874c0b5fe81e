/*
 * Base for stream devices whose frame type 1 carries an 8-byte report of held key ids from index 2
 * on. Subclasses fill keyMap from id to binding, and handleFrame compares each report with the
 * previous state to send presses and releases.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MappedKeyDevice extends BluetoothStreamDevice {
    protected static final String TAG = MappedKeyDevice.class.getSimpleName();
    @SuppressLint("UseSparseArrays")
    protected Map<Integer, KeyBinding> keyMap = new HashMap<Integer, KeyBinding>();
    protected Set<KeyBinding> keySet = new HashSet<KeyBinding>();
    protected boolean transparent;

    static HashMap<Byte, Integer> frameLengths2;

    static {
        frameLengths2 = new HashMap<>();
        frameLengths2.put(Integer.valueOf(0x01).byteValue(), 8);
    }

    /**
     * Copies every binding of keyMap into keySet; handleFrame only marks and releases keys in
     * keySet, so this must run after keyMap is filled.
     */
    public final void syncKeys() {
        for (KeyBinding key : keyMap.values()) {
            keySet.add(key);
        }
    }

    public MappedKeyDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager engine) throws Exception {
        super(connection, engine, frameLengths2);
    }

    @Override
    public final void onSocketOpened(byte[] buffer_, BluetoothSocket socket, BluetoothDeviceConnection desc) throws Exception {
    }

    @Override
    protected boolean handleFrame(byte start, byte frameType, byte[] buffer2, int read) throws Exception {
        if (frameType == 1 && read >= 5) {
            // Keys currently at 1 are marked with -1000. A key listed again in this frame goes
            // back to 1 without an event, a new one is pressed, and any still marked afterwards is
            // released. For example, if 0x04 and 0x05 were held and the frame lists only 0x05,
            // 0x04 is released.
            for (KeyBinding key : keySet) {
                if (key.value == 1) {
                    key.value = -1000;
                }
            }
            for (int i = 2; i < read && i < buffer2.length; i += 1) {
                if (buffer2[i] != 0) {
                    int keyId = buffer2[i] & 255;
                    KeyBinding key = keyMap.get(keyId);

                    // An id with no keyMap entry gives null, and the exception from reading it is
                    // caught, so that id is skipped.
                    try {
                        if (key.value == -1000) {
                            key.value = 1;
                        } else {
                            setKeyPressed(1, key);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            for (KeyBinding key : keySet) {
                if (key.value == -1000) {
                    setKeyPressed(0, key);
                }
            }
            return true;
        }

        return false;

    }

    ;

}
