package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * Base of the bounds-mode touch actions: one touch anchored at (x, y), pressed, dragged and lifted
 * as in PressAction.
 */
public abstract class ActiveAction extends PressAction {

    public ActiveAction(int x, int y, InputSource2 mapping, InputSource context) {
        super(x, y, mapping, context);
    }

    @Override
    public void onEnter() {
    }
}
