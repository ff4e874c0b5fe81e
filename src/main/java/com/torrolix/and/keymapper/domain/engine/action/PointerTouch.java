package com.torrolix.and.keymapper.domain.engine.action;

import android.graphics.Point;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * A touch at the hybrid pointer while the button is held: the output device's last touch point,
 * which HatFirstAction moves and hands to the overlay. The touch follows the pointer until the
 * button is released.
 */
public final class PointerTouch extends PointAction {
    private int lastX;
    private int lastY;

    public PointerTouch(InputSource2 mapping, InputSource context) {
        super(mapping, context);
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed) {
            Point point = mapping.getLastTouch();
            // Only a change of place is sent. The action stays active to keep following.
            if (!isSticky() || point.x != lastX || point.y != lastY) {
                lastX = point.x;
                lastY = point.y;
                moveTo(lastX, lastY);
            }
            active = true;
        } else {
            release();
            resetActive();
        }
        return pressed;
    }

    @Override
    public final void onEnter() {
    }
}
