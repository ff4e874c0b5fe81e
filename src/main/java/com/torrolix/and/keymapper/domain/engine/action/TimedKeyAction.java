package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * A press gives one key stroke of fixed length: key down, then key up after duration ms even
 * while the button is still held. The next stroke needs a new press.
 */
public class TimedKeyAction extends KeyPressAction {
    private final long duration = 100;
    private long pressTime;
    private boolean wasPressed;

    public TimedKeyAction(int keyCode, InputSource2 mapping, InputSource context, char tag) {
        super(keyCode, mapping, context, tag);
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed && !wasPressed) {
            pressTime = System.currentTimeMillis();
            setKey(true);
        }
        if (keyDown && System.currentTimeMillis() - pressTime >= duration) {
            setKey(false);
        }
        wasPressed = pressed;
        if (pressed) {
            active = true;
        } else {
            resetActive();
        }
        return pressed;
    }
}
