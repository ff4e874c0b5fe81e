package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.ui.dialog.ScreenOrientationDialog;

/**
 * Shows the screen orientation dialog for the service on every update where the input reports
 * touched. Its describe text is the same as that of the orientation action.
 */
public class PanelAction extends KeyPressAction {
    private static final String TAG = PanelAction.class.getSimpleName();
    private KeyMapperService service;

    public PanelAction(KeyMapperService service, InputSource context) {
        // The mapping is null, so this action relies only on the input and the service.
        super(KeyCode.LEFTMETA.code, null, context, 'F');
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        // There is no press-edge check, so the dialog call repeats while the button stays down.
        if (pressed) {
            ScreenOrientationDialog.show(service, false);
        }
        resetActive();
        return pressed;
    }

    @Override
    public final void release() {
        
    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "ORI ";
    }
}
