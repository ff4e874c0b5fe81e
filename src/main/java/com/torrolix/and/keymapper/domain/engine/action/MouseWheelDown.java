package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.RelAxis;

/**
 * As MouseWheelUp, one notch down (-1) at a time.
 */
public class MouseWheelDown extends MouseWheelUp {

    public MouseWheelDown(RelAxis axis, InputSource2 mapping, InputSource context) {
        super(axis, mapping, context);
    }

    @Override
    final int step() {
        return -1;
    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "MWD " + component.displayName;
    }
}
