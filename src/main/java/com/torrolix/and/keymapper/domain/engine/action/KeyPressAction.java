package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * A button held down holds keyCode down on the output device. Only changes are sent: key down on
 * the press, key up on the release. tag names the origin for the output device ('K', 'J', 'F').
 */
public class KeyPressAction extends BaseEngine {
    final int keyCode;
    final char tag;
    boolean keyDown;

    public KeyPressAction(int keyCode, InputSource2 mapping, InputSource context, char tag) {
        super(mapping, context);
        this.keyCode = keyCode;
        this.tag = tag;
    }

    @Override
    public boolean update() {
        boolean pressed = context.isTouched();
        if (pressed) {
            setKey(true);
            active = true;
        } else {
            release();
            resetActive();
        }
        return pressed;
    }

    /**
     * Sends the key state when it differs from the one last sent.
     */
    final void setKey(boolean down) {
        if (down != keyDown) {
            keyDown = down;
            mapping.fireKeyChar(keyCode, down ? 1 : 0, tag);
        }
    }

    @Override
    public void release() {
        setKey(false);
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public String describe(KeyMapperComponent component) {
        return "KEY " + KeyCode.nameOf(keyCode) + " " + super.describe(component);
    }
}
