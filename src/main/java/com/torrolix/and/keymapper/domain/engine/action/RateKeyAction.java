package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * Autofire for an analog input: the further the axis is pushed, the shorter the interval. The axis
 * range is mapped from interval ticks (rest) down to 1 tick (full deflection).
 */
public class RateKeyAction extends RepeatKeyAction {

    public RateKeyAction(int keyCode, int speed, InputSource2 mapping, InputSource context, char tag) {
        super(keyCode, speed, mapping, context, tag);
        context.setUpAxes(1, interval, true, 1, interval, true, false, false);
    }

    @Override
    final int nextInterval() {
        return Math.max(1, context.getAbsX());
    }
}
