/*
 * Presses a touch pointer first at a fixed point near its anchor and only starts following the
 * input after a frame count. The non-sticky first frame obtains a pointer at this.x+15, this.y-15.
 * Sticky frames then count up to maxCount before moving the pointer to the input plus the anchor.
 * Lifting resets count, so the next touch waits again.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public final class OffsetDelayedCursor extends ActiveAction {
    private static final String TAG = OffsetDelayedCursor.class.getSimpleName();

    private boolean wasActive;
    private int count = 0;
    private int maxCount;

    public OffsetDelayedCursor(int x, int y, int w, int h, boolean invertedX, boolean invertedY, boolean swapAxes, int modifier, InputSource2 input, InputSource mapping) {
        super(x, y, input, mapping);
        int cx = w / 2;
        int cy = h / 2;
        mapping.setUpAxes(-cx, cx, invertedX, -cy, cy, invertedY, true, false);
        this.swapAxes = swapAxes;
        // Example: if scaleLevel returns 3, the first frame sets count to 1, two sticky frames
        // raise it to 3, and the next sticky frame moves the pointer.
        maxCount = scaleLevel(modifier);
    }

    @Override
    public final boolean update() {
        boolean result = false;
        boolean newActive = context.isTouched();
        if (newActive || wasActive) {
            wasActive = newActive;
            if (!newActive) {
                context.reset();
                release();
                // Resetting here makes every new touch repeat the full wait.
                count = 0;
                resetActive();
            } else {
                int x = context.getAbsX();
                int y = context.getAbsY();
                context.reset();

                if (isSticky()) {
                    if (count >= maxCount) {
                        if (swapAxes) {
                            int i = x;
                            x = y;
                            y = i;
                        }
                        int rx = x + this.x;
                        int ry = y + this.y;

                        mapping.fireEvent(rx, ry, pointerId);
                        resetActive();
                    } else {
                        count++;
                    }
                } else {
                    handle = mapping.nextHandle();
                    pointerId = mapping.obtainPointer(this.x + 15, this.y - 15, handle);
                    count++;
                }
                result = true;
            }
        }
        return result;
    }
}
