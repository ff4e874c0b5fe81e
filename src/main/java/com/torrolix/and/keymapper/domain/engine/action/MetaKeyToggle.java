package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperInputMethod;
import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * Each press latches the META key down or up again, through the app's input method.
 */
public class MetaKeyToggle extends KeyPressAction {
    private KeyMapperService service;
    private boolean wasPressed;
    private boolean metaOn;

    public MetaKeyToggle(KeyMapperService service, InputSource context) {
        super(KeyCode.LEFTMETA.code, null, context, 'F');
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed && !wasPressed) {
            metaOn = !metaOn;
            KeyMapperInputMethod.sendHardwareKey(keyCode, metaOn);
        }
        wasPressed = pressed;
        resetActive();
        return pressed;
    }

    @Override
    public final void release() {
    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "META";
    }
}
