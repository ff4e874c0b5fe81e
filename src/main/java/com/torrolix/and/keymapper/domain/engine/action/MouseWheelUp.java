package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.RelAxis;

/**
 * A held button turns the wheel axis one notch up (+1) at once and then one more every limit
 * ticks.
 */
public class MouseWheelUp extends BaseEngine {
    private final int limit = 15;
    private final int axis;
    private int counter;

    public MouseWheelUp(RelAxis axis, InputSource2 mapping, InputSource context) {
        super(mapping, context);
        this.axis = axis.code;
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed) {
            if (counter <= 0) {
                counter = limit;
                mapping.fireAxis(axis, step(), axis, 0, 'M');
            } else {
                counter--;
            }
            active = true;
        } else {
            counter = 0;
            resetActive();
        }
        return pressed;
    }

    int step() {
        return 1;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void release() {
    }

    @Override
    public String describe(KeyMapperComponent component) {
        return "MWU " + super.describe(component);
    }
}
