package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * On each touched update, asks the service overlay to switch to the orientation value given at
 * construction. It sends nothing to a mapping.
 */
public class OrientationAction extends KeyPressAction {
    private static final String TAG = OrientationAction.class.getSimpleName();
    private KeyMapperService service;
    private Integer value;

    public OrientationAction(Integer value, KeyMapperService service, InputSource context) {
        super(KeyCode.LEFTMETA.code, null, context, 'F');
        this.value = value;
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed) {
            // When the overlay is absent, the press is still reported as pressed but no
            // orientation is set.
            if (service.overlay != null) {
                service.overlay.setScreenOrientation(value);
            }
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
