/*
 * A four-way stick that sends the press to one of two points per direction. Right after a return
 * to centre it uses the base points; once a countdown of onEnter calls reaches zero it switches to
 * the offset points built from the deltas. update picks the target from the axis signs, and a
 * centred stick releases and reloads the countdown. onEnter ticks the countdown only while the
 * action is sticky.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public final class DelayedMove extends FourWayStick {

    /**
     * Countdown of onEnter calls. It starts at 0, so the very first push after construction goes
     * straight to an offset point; the delay only applies after a return to centre reloads it.
     */
    private int frames = 0;
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private int x3;
    private int y3;
    private int x4;
    private int y4;
    private int startStep;

    public DelayedMove(int upX, int upY, int deltaUpX, int deltaUpY, int rightX, int rightY, int deltaRightX,
                       int deltaRightY, int leftX, int leftY, int deltaLeftX, int deltaLeftY, int downX, int downY, int deltaDownX, int deltaDownY,
                       boolean invertX, boolean invertY, boolean swapAxes, int startFrame,
                       InputSource2 mapping, InputSource context) {
        super(upX, upY, rightX, rightY, leftX, leftY, downX, downY, invertX, invertY, swapAxes, mapping, context);
        x1 = upX + deltaUpX;
        y1 = upY + deltaUpY;
        x2 = rightX + deltaRightX;
        y2 = rightY + deltaRightY;
        x3 = leftX + deltaLeftX;
        y3 = leftY + deltaLeftY;
        x4 = downX + deltaDownX;
        y4 = downY + deltaDownY;
        // The configured frame count passes through scaleLevel, and the result is the value the
        // countdown is reloaded with.
        startStep = scaleLevel(startFrame);
    }

    @Override
    public final boolean update() {
        resetActive();
        int dx = context.getX();
        int dy = context.getY();
        context.reset();
        // Any nonzero axis counts as pushed. With both axes nonzero the horizontal one wins,
        // because dx is tested first.
        boolean activeChanged = dx != 0 || dy != 0;
        if (activeChanged) {
            if (frames <= 0) {
                if (dx > 0) {
                    moveTo(x4, y4);
                } else if (dx < 0) {
                    moveTo(x3, y3);
                } else if (dy > 0) {
                    moveTo(x2, y2);
                } else if (dy < 0) {
                    moveTo(x1, y1);
                }
            } else {
                if (dx > 0) {
                    moveTo(rightX, rightY);
                } else if (dx < 0) {
                    moveTo(leftX, leftY);
                } else if (dy > 0) {
                    moveTo(downX, downY);
                } else if (dy < 0) {
                    moveTo(upX, upY);
                }
            }
        } else {
            release();
            // Reloading here is what makes the next push start on a base point again.
            frames = startStep;
        }
        return activeChanged;
    }

    @Override
    public final void onEnter() {
        // The countdown advances only while a point is held, so time spent centred does not use up
        // the delay. Reaching 0 sets active.
        if (isSticky() && frames > 0) {
            frames--;
            if (frames == 0) {
                active = true;
            }
        }
    }
}
