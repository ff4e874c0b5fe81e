/*
 * On the first touched update, binds to the key mapper service, calls toggle(true, false) on the
 * bound instance, and then unbinds. started is never cleared here, so this happens once per
 * instance; later touches only report pressed.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.service.BoundServiceConnection;

public class MapAction extends KeyPressAction {
    private static final String TAG = MapAction.class.getSimpleName();
    private KeyMapperService service;
    private boolean started;

    public MapAction(KeyMapperService service, InputSource2 mapping, InputSource context) {
        super(KeyCode.LEFTMETA.code, mapping, context, 'F');
        this.service = service;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        new StringBuilder("process ").append(pressed).append(" ").append(started);
        if (pressed) {
            if (!started) {
                // The anonymous connection is not kept; its callback unbinds through the outer
                // service after the toggle has run.
                new BoundServiceConnection(KeyMapperService.class, service) {
                    @Override
                    public final void onServiceBound(Object other) {
                        ((KeyMapperService) other).toggle(true, false);
                        unbind(MapAction.this.service);
                    }
                };
                started = true;
            }
        } else {
            // release is empty, so an untouched update here only leads to the active flag being
            // cleared below.
            release();
        }
        resetActive();
        return pressed;
    }

    @Override
    public final void release() {

    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "MAP ";
    }
}
