/*
 * Places a touch contact at the absolute input position plus fixed offsets. The first non-sticky
 * touched frame takes a new handle and pointer from the mapping. Later sticky frames move that
 * pointer with fireEvent, using the stored pointerId. When touch ends, the context is reset, the
 * pointer released and the active state cleared, all on that one transition frame.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public final class OffsetCursor extends ActiveAction {
    private static final String TAG = OffsetCursor.class.getSimpleName();

    private int offsetX;
    private int offsetY;
    private boolean wasActive;

    public OffsetCursor(int dpx, int dpy, int x, int y, int w, int h, boolean invertedX, boolean invertedY, boolean swapAxes, InputSource2 input, InputSource mapping) {
        // Half the span from dpx to the far edge; for example, x 0, w 400 and dpx 100 give 150.
        super(Math.abs(w + x - dpx) / 2, Math.abs(h + y - dpy) / 2, input, mapping);
        mapping.setUpAxes(-this.x, this.x, invertedX, -this.y, this.y, invertedY, false, false);
        offsetX = this.x + dpx - w / 2;
        offsetY = this.y + dpy - h / 2;

        this.swapAxes = swapAxes;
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
                resetActive();
            } else {
                int x = context.getAbsX();
                int y = context.getAbsY();
                context.reset();

                if (swapAxes) {
                    int i = x;
                    x = y;
                    y = i;
                }
                int rx = x + offsetX;
                int ry = y + offsetY;

                if (isSticky()) {
                    mapping.fireEvent(rx, ry, pointerId);
                } else {
                    handle = mapping.nextHandle();
                    pointerId = mapping.obtainPointer(rx, ry, handle);
                }
                result = true;
            }
        }
        // True only on frames where input is touched and a pointer was placed or moved.
        return result;
    }
}
