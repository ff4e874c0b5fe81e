package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.service.BoundServiceConnection;

/**
 * On the first touched update, binds to the key mapper service, calls toggle(false, false) on the
 * bound instance, and then unbinds.
 */
public class PauseAction extends KeyPressAction {
    private static final String TAG = PauseAction.class.getSimpleName();
    private KeyMapperService service;
    private boolean activated;

    public PauseAction(KeyMapperService service, InputSource2 mapping, InputSource context) {
        super(KeyCode.LEFTMETA.code, mapping, context, 'F');
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        // activated is never cleared in this class, so one instance triggers the toggle at most
        // once; later presses only report pressed.
        if (pressed && !activated) {
            // The connection object is not kept; its callback unbinds through the outer service
            // once the toggle has run.
            new BoundServiceConnection(KeyMapperService.class, service) {
                @Override
                public final void onServiceBound(Object other) {
                    ((KeyMapperService) other).toggle(false, false);
                    unbind(PauseAction.this.service);
                }
            };
            activated = true;
        }
        resetActive();
        return pressed;
    }

    @Override
    public final void release() {

    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "PAU";
    }
}
