/*
 * Drives a touch pointer that follows the absolute input position shifted by fixed offsets,
 * pressing while touched and releasing on the frame the touch ends.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public final class CenteredCursor extends PressAction {
    private int offsetX;
    private int offsetY;
    private boolean wasActive;

    public CenteredCursor(int dpx, int dpy, int x, int y, int w, int h, boolean invertedX, boolean invertedY, boolean swapAxes, InputSource2 input, InputSource mapping) {
        // The superclass coordinates are half the span from dpx to the region's far edge; for x 0,
        // w 400 and dpx 100 that is 150.
        super(Math.abs(w + x - dpx) / 2, Math.abs(h + y - dpy) / 2, input, mapping);
        mapping.setUpAxes(-this.x, this.x, invertedX, -this.y, this.y, invertedY, false, false);
        offsetX = this.x + dpx - w / 2;
        offsetY = this.y + dpy - h / 2;
        this.swapAxes = swapAxes;
    }

    @Override
    public final boolean update() {
        resetActive();
        boolean newActive = context.isTouched();
        if (newActive || wasActive) {
            wasActive = newActive;
            int x = context.getAbsX();
            int y = context.getAbsY();
            context.reset();

            if (newActive) {
                if (swapAxes) {
                    // With swapAxes, input Y drives the horizontal coordinate and input X the
                    // vertical one, each with its own axis offset.
                    moveTo(y + offsetX, x + offsetY);
                } else {
                    moveTo(x + offsetX, y + offsetY);
                }
            } else {
                release();
            }
        }
        return newActive;
    }

    @Override
    public final void onEnter() {
    }
}
