package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * Takes the button and sends nothing, so its key goes nowhere.
 */
public class MuteAction extends BaseEngine {

    public MuteAction(InputSource2 mapping, InputSource context) {
        super(mapping, context);
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed) {
            active = true;
        } else {
            resetActive();
        }
        return pressed;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void release() {
    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "MUTE " + super.describe(component);
    }
}
