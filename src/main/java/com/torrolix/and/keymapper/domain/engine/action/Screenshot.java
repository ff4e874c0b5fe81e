package com.torrolix.and.keymapper.domain.engine.action;

import android.content.Context;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.ui.UiUtil;

/**
 * Starts a camera capture through UiUtil once per press, passing the service as the Android
 * context.
 */
public class Screenshot extends KeyPressAction {
    private static final String TAG = Screenshot.class.getSimpleName();

    /**
     * Static, so every instance shares it. An untouched update on any instance clears it, and that
     * lets the next touched update on any instance start a capture again.
     */
    private static boolean running;
    private KeyMapperService service;

    /**
     * The mapping is null; only the input and the service are used.
     */
    public Screenshot(KeyMapperService service, InputSource context) {
        super(KeyCode.LEFTMETA.code, null, context, 'F');
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed) {
            if (!running) {
                running = true;
                // Runs once per press, on the first update while the button is held.
                UiUtil.startCameraCapture((Context) service);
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
        return "PIC";
    }
}
