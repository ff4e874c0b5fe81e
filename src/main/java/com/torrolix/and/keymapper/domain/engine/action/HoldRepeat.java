/*
 * Abstract base for stick actions that check the axis values at intervals while the stick is held.
 * When a check fails the subclass test accepts, the press snaps back to its start point. update
 * reads absolute axis values, swaps them if configured, and reloads repeatCounter after each
 * check. onEnter counts repeatCounter down while sticky and sets active at zero. An idle stick is
 * only released after releaseDelay idle updates.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public abstract class HoldRepeat extends PressAction {
    private static final String TAG = HoldRepeat.class.getSimpleName();

    int startX;
    int startY;

    /**
     * The bounds are package-private so subclasses can use them in accepts; the constructor stores
     * each pair sorted, so factor and bound may be given in either order.
     */
    int minX;
    int minY;
    int maxX;
    int maxY;
    private int repeatCounter = 0;
    private int repeatInterval = 500;
    /**
     * Reload value after a rejected check that follows an active update; at 0 the next active
     * update checks again at once.
     */
    private int firstInterval = 0;
    private boolean wasActive;
    private int pendingDelay;
    private int releaseDelay = 5;

    public HoldRepeat(int startX, int startY, int factorX, int factorY, int boundX, int boundY, int speed, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource context, int frames) {
        super(startX, startY, mapping, context);
        this.startX = startX;
        this.startY = startY;
        minX = Math.min(factorX, boundX);
        minY = Math.min(factorY, boundY);
        maxX = Math.max(factorX, boundX);
        maxY = Math.max(factorY, boundY);
        int v = scaleSpeed(speed);
        context.setUpAxes(-v, v, invertX, -v, v, invertY, true, false);
        this.swapAxes = swapAxes;
        repeatInterval = scaleLevel(frames);
        // The counter starts full, so the first check waits a whole interval of onEnter ticks.
        repeatCounter = repeatInterval;
    }

    @Override
    public final boolean update() {
        int dx = context.getAbsX();
        int dy = context.getAbsY();
        boolean active = dx != 0 || dy != 0;
        if (active) {
            // The axes are reset only when some value was read; an idle input is left as it is.
            context.reset();
            // Each active update restarts the grace period. With releaseDelay 5, idle updates
            // count it down 5 to 0 over five updates, and only the sixth idle update releases.
            pendingDelay = releaseDelay;
            if (repeatCounter <= 0) {
                if (swapAxes) {
                    int aux = dx;
                    dx = dy;
                    dy = aux;
                }
                if (!accepts(dx, dy)) {
                    moveTo(startX, startY);
                    if (wasActive) {
                        repeatCounter = firstInterval;
                    } else {
                        repeatCounter = repeatInterval;
                    }
                } else {
                    repeatCounter = repeatInterval;
                }
            }
        } else {
            if (pendingDelay <= 0) {
                resetActive();
                release();
                // Zero lets the first active update after a release run the check at once.
                repeatCounter = 0;
            } else {
                pendingDelay--;
            }
        }
        wasActive = active;
        return active;
    }

    abstract boolean accepts(int dx, int dy);

    @Override
    public final void onEnter() {
        if (isSticky()) {
            if (repeatCounter > 0) {
                repeatCounter--;
                if (repeatCounter == 0) {
                    active = true;
                }
            }
        }
    }
}
