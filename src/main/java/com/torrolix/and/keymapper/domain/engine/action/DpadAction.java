/*
 * Turns a touch source's absolute position into up to four digital key presses, two per axis. The
 * input is ranged to −50..50, so only the sign of each reading matters. For each axis, update
 * presses the key for the current sign and lets go of the opposite one. It reads the cached button
 * states so that a key already in the wanted state is not fired again. When both readings are 0,
 * release lets go of every key still held.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

public class DpadAction extends BaseEngine {
    private static final String TAG = DpadAction.class.getSimpleName();
    private char dpadKey = 'K';
    private int keyCode3;
    private int keyCode4;
    private int keyCode1;
    private int keyCode2;

    private KeyBinding state3;
    private KeyBinding state4;
    private KeyBinding state1;
    private KeyBinding state2;

    public DpadAction(KeyCode rightKey, KeyCode downKey, KeyCode leftKey, KeyCode upKey, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource dpad, char key) {
        super(mapping, dpad);
        this.dpadKey = key;
        this.swapAxes = swapAxes;
        dpad.setUpAxes(-50, 50, invertX, -50, 50, invertY, true, false);

        this.keyCode1 = rightKey.code;
        this.keyCode2 = downKey.code;
        this.keyCode3 = leftKey.code;
        this.keyCode4 = upKey.code;
        // The state objects are fetched once here; update reads their value to skip repeat events,
        // while release looks each one up again by code.
        this.state3 = mapping.getButtonMap(keyCode3);
        this.state4 = mapping.getButtonMap(keyCode4);
        this.state1 = mapping.getButtonMap(keyCode1);
        this.state2 = mapping.getButtonMap(keyCode2);
    }

    public final void onEnter() {
    }

    public boolean update() {
        resetActive();

        int firstAxis = context.getAbsX();
        int secondAxis = context.getAbsY();

        // The pad is inactive only at exactly (0, 0); a non-zero reading on either axis keeps it
        // engaged.
        boolean result = !(firstAxis == 0 && secondAxis == 0);

        if (result) {
            // With swapAxes false, secondAxis ends up holding X and firstAxis holding Y. For
            // example, X 20 and Y −5 press keyCode4 and keyCode1 and release keyCode3 and
            // keyCode2.
            if (!swapAxes) {
                int aux = secondAxis;
                secondAxis = firstAxis;
                firstAxis = aux;
            }

            int left = state3.value;
            int up = state4.value;
            // A value above 0 means the key is held; fireKeyChar is sent 1 to press and 0 to
            // release.
            if (secondAxis > 0) {
                if (left > 0) {
                    mapping.fireKeyChar(keyCode3, 0, dpadKey);
                }
                if (!(up > 0)) {
                    mapping.fireKeyChar(keyCode4, 1, dpadKey);
                }
            } else if (secondAxis < 0) {
                if (!(left > 0)) {
                    mapping.fireKeyChar(keyCode3, 1, dpadKey);
                }
                if (up > 0) {
                    mapping.fireKeyChar(keyCode4, 0, dpadKey);
                }
            } else {
                // A zero reading on this axis releases both of its keys.
                if (left > 0) {
                    mapping.fireKeyChar(keyCode3, 0, dpadKey);
                }
                if (up > 0) {
                    mapping.fireKeyChar(keyCode4, 0, dpadKey);
                }
            }

            int up2 = state1.value;
            int down = state2.value;
            if (firstAxis > 0) {
                if (up2 > 0) {
                    mapping.fireKeyChar(keyCode1, 0, dpadKey);
                }
                if (!(down > 0)) {
                    mapping.fireKeyChar(keyCode2, 1, dpadKey);
                }
            } else if (firstAxis < 0) {
                if (!(up2 > 0)) {
                    mapping.fireKeyChar(keyCode1, 1, dpadKey);
                }
                if (down > 0) {
                    mapping.fireKeyChar(keyCode2, 0, dpadKey);
                }
            } else {
                if (up2 > 0) {
                    mapping.fireKeyChar(keyCode1, 0, dpadKey);
                }
                if (down > 0) {
                    mapping.fireKeyChar(keyCode2, 0, dpadKey);
                }
            }
        } else {
            release();
        }

        return result;
    }

    public String toString() {
        return TAG + " " + mapping;
    }

    public final boolean isSticky() {
        return false;
    }

    public final String describe(KeyMapperComponent mousePointer) {
        return "DI " + super.describe(mousePointer);
    }

    /**
     * Only keys whose current state is held are released, so calling this when nothing is pressed
     * fires nothing.
     */
    public final void release() {
        if (mapping.getButtonMap(keyCode3).value > 0) {
            mapping.fireKeyChar(keyCode3, 0, dpadKey);
        }
        if (mapping.getButtonMap(keyCode4).value > 0) {
            mapping.fireKeyChar(keyCode4, 0, dpadKey);
        }

        if (mapping.getButtonMap(keyCode1).value > 0) {
            mapping.fireKeyChar(keyCode1, 0, dpadKey);
        }
        if (mapping.getButtonMap(keyCode2).value > 0) {
            mapping.fireKeyChar(keyCode2, 0, dpadKey);
        }
    }
}
