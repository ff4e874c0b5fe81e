package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.ui.WallpaperHelper;

/**
 * Flips the stored system bar hidden setting once on each press.
 */
public class TouchOverlayAction extends KeyPressAction {
    private static final String TAG = TouchOverlayAction.class.getSimpleName();
    private KeyMapperService service;
    private boolean wasPressed;

    public TouchOverlayAction(KeyMapperService service, InputSource2 mapping, InputSource context) {
        super(KeyCode.LEFTMETA.code, mapping, context, 'F');
        this.service = service;
    }

    @Override
    public final String describe(KeyMapperComponent component) {
            return "TOB";
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed && !wasPressed) {
            // The flip runs only on the update where the button goes down, so holding across
            // several updates flips it once.
            WallpaperHelper.setSystemBarHidden(!WallpaperHelper.loadSystemBarHidden());
        }
        wasPressed = pressed;
        resetActive();
        return pressed;
    }

    @Override
    public final void release() {

    }
}
