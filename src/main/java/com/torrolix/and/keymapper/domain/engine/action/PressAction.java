package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * A single touch anchored at the base point (x, y). moveTo presses it down or drags it, release
 * lifts it.
 */
public abstract class PressAction extends PointAction {
    int x;
    int y;

    public PressAction(int x, int y, InputSource2 mapping, InputSource context) {
        super(mapping, context);
        this.x = x;
        this.y = y;
    }
}
