/*
 * Requests a screenshot through UiUtil once per press. It sends nothing to a mapping.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.ui.UiUtil;

public class ShortcutAction extends KeyPressAction {
    private static final String TAG = ShortcutAction.class.getSimpleName();

    /**
     * Static, so every instance shares it. While one instance holds it set, a press on another
     * instance requests nothing, and an untouched update on any instance clears it.
     */
    private static boolean running;
    private KeyMapperService service;

    public ShortcutAction(KeyMapperService service, InputSource context) {
        // The mapping is null; only the input is read.
        super(KeyCode.LEFTMETA.code, null, context, 'F');
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed) {
            if (!running) {
                running = true;
                // Called once per press; later updates while the button is held do not request
                // another screenshot.
                UiUtil.takeScreenshot();
            }
        } else {
            running = false;
        }
        resetActive();
        return pressed;
    }

    @Override
    public final void release() {
        
    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "SHT";
    }
}
