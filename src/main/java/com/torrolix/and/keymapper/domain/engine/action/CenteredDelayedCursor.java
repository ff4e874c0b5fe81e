/*
 * Drives a touch pointer that follows the absolute input position around the anchor this.x/this.y,
 * but after every release it holds a fixed point until a frame delay runs out. update moves or
 * releases the pointer and rearms the delay on release. onEnter counts the delay down on sticky
 * frames and marks the action active when it reaches zero.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public final class CenteredDelayedCursor extends PressAction {

    private boolean wasActive;
    private int delayFrames;
    private int delayCounter = 0;

    public CenteredDelayedCursor(int x, int y, int w, int h, boolean invertedX, boolean invertedY, boolean swapAxes, int modifier, InputSource2 input, InputSource mapping) {
        super(x, y, input, mapping);
        int cx = w / 2;
        int cy = h / 2;
        mapping.setUpAxes(-cx, cx, invertedX, -cy, cy, invertedY, true, false);
        this.swapAxes = swapAxes;
        // delayCounter starts at 0, so the first touch tracks at once; the delay only applies
        // after a release.
        delayFrames = scaleLevel(modifier);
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
                if (delayCounter <= 0) {
                    if (swapAxes) {
                        moveTo(y + this.x, x + this.y);
                    } else {
                        moveTo(x + this.x, y + this.y);
                    }
                } else {
                    // While the delay is counting, the pointer is held at x+5, y-5 from the
                    // anchor.
                    moveTo(this.x + 5, this.y - 5);
                }
            } else {
                release();
                delayCounter = delayFrames;
            }
        }
        return newActive;
    }

    @Override
    public final void onEnter() {
        if (isSticky() && delayCounter > 0) {
            delayCounter--;
            if (delayCounter == 0) {
                active = true;
            }
        }
    }
}
