package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.ui.dialog.ResolutionDialog;

/**
 * Shows the resolution dialog for the service on every update where the input reports touched. It
 * sends nothing to a mapping.
 */
public class ResizeAction extends KeyPressAction {
    private static final String TAG = ResizeAction.class.getSimpleName();
    private KeyMapperService service;

    public ResizeAction(KeyMapperService service, InputSource context) {
        // The mapping is null, so this action depends only on the input and the service.
        super(KeyCode.LEFTMETA.code, null, context, 'F');
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        // There is no press-edge check, so the dialog call repeats on each touched update.
        if (pressed) {
            ResolutionDialog.show(service, false);
        }
        resetActive();
        return pressed;
    }

    @Override
    public final void release() {
        
    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "RES ";
    }
}
