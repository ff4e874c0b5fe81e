package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * On the first touched update, asks the service to handle the default profile.
 */
public class ToggleAction extends KeyPressAction {
    private static final String TAG = ToggleAction.class.getSimpleName();
    private KeyMapperService service;
    private boolean toggled;

    public ToggleAction(KeyMapperService service, InputSource2 mapping, InputSource context) {
        super(KeyCode.LEFTMETA.code, mapping, context, 'F');
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        // toggled is never cleared in this class, so each instance makes this call at most once.
        // Later presses only report pressed, and release has nothing to undo.
        if (pressed && !toggled) {
            service.handleDefaultProfile();
            toggled = true;
        }
        resetActive();
        return pressed;
    }

    @Override
    public final void release() {
        
    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "TOG";
    }
}
