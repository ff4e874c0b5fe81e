/*
 * Parses reports straight from the byte stream in findFrameEnd, without a frame table. Two-byte
 * key records are looked up in handlers, and three-byte records led by 0xFF set axes through
 * handleKey. Subclasses build handlers with mapKey and mapButtons in their constructors and assign
 * axes when they use axis records.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.HashMap;

public abstract class ReportMappedDevice extends BluetoothConnection {

    private static final String TAG = BluetoothConnection.class.getSimpleName();
    @SuppressLint("UseSparseArrays")
    protected HashMap<Integer, Binding> handlers = new HashMap<Integer, Binding>();
    public Axis[] axes;

    public ReportMappedDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager engine) throws Exception {
        super(connection, engine);
    }

    public boolean handleKey(int code, int value) {
        // The code byte minus 17 picks the axis: 0x11 is axes[0] and 0x13 is axes[2]; anything
        // outside the array is ignored.
        int idx = (code & 255) - 17;
        if (idx >= 0 && idx < axes.length) {
            Axis axis = axes[idx];
            // The value is masked to 0 to 255, unless the axis has a negative side (-127..127),
            // which keeps the byte's sign.
            if (axis.getMin() >= 0) value &= 255;
            // Only the axis event is written here; findFrameEnd sends a single SYN_REPORT after
            // its loop when any call returned true.
            boolean handled = false;
            if (axis.value != value) {
                axis.value = value;
                engine.writer.write(axis.code, value, connection);
                handled = true;
            }
            return handled;
        } else {
            return false;
        }

    }

    ;

    @Override
    public void onSocketOpened(byte[] buffer2, BluetoothSocket socket, BluetoothDeviceConnection desc) throws Exception {
        // Do nothing
        // Already handled in findFrameEnd
    }

    @Override
    protected int findFrameEnd(byte[] buffer, int read) {
        if (read >= 2) {

            int c = 0;

            boolean dirty = false;

            // read counts the bytes not yet parsed and i is the position. For example, 81 10 05 82
            // 11 takes the pair at 0 (code 0x10), skips 05 on its own, takes the pair at 3 (code
            // 0x11) and returns 0.
            for (int i = 0; read >= 2; i += 2) {

                // A record starts with a byte whose top bit is set, followed by one whose top bit
                // is clear; other bytes are dropped one at a time.
                if ((buffer[i + 0] & 0x80) != 0 && (buffer[i + 1] & 0x80) == 0) {
                    if ((buffer[i + 0] & 255) == 255) {
                        // An incomplete 0xFF record stops parsing and returns the bytes left.
                        if (read < 3) {
                            return read;
                        }

                        dirty = dirty | handleKey(buffer[i + 1], buffer[i + 2]);

                        read -= 3;
                        i += 1;
                    } else {
                        c = buffer[i + 1] & 255;
                        Binding binding = handlers.get(c);

                        if (binding != null) {
                            if (binding instanceof PadBinding) {
                                PadBinding bindingPad = (PadBinding) binding;
                                setKeyPressed(bindingPad.code, bindingPad.button);
                            } else {
                                ActionBinding actionBinding = (ActionBinding) binding;

                                Axis axis = actionBinding.action;
                                int value = actionBinding.code;

                                // Action axes write their own SYN_REPORT at once, apart from the
                                // one written after the loop.
                                if (axis.value != value) {
                                    axis.value = value;
                                    engine.writer.write(axis.code, value, connection);
                                    engine.writer.write(SynCode.SYN_REPORT.code, connection);
                                }
                            }
                        }

                        read -= 2;
                    }
                } else {
                    read -= 1;
                    i -= 1;
                }
            }

            if (dirty) {
                engine.writer.write(SynCode.SYN_REPORT.code, connection);
            }
        }

        // Returns how many trailing bytes were not parsed.
        return read;
    }

    /**
     * Reuses the key's binding if it exists. The up code releases the key and the down code
     * presses it, and a code registered twice keeps its last handler.
     */
    public final KeyBinding mapKey(KeyCode key, int up, int down) {

        KeyBinding button = connection.keyBindings[key.code];

        if (button == null) {
            button = connection.addBinding(key);
        }

        handlers.put(up, new PadBinding(button, 0));
        handlers.put(down, new PadBinding(button, 1));

        return button;

    }

    ;

    /**
     * left sets the axis to 0 and right sets it to 127.
     */
    protected final void mapButtons(Axis action, int left, int right) {
        handlers.put(left, new ActionBinding(action, 0));
        handlers.put(right, new ActionBinding(action, 127));
    }

}
