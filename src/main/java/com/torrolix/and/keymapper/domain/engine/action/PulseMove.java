/*
 * A bounded four-way stick that plays a fixed sequence on each push. It moves to the base point
 * for the pushed direction, holds there for holdFrames updates, then moves once to an offset point
 * and stays. A return to centre releases the press and restarts the sequence. step counts the
 * updates of the current push.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public final class PulseMove extends FourWayBoundsStick {

    private int holdFrames = 5;
    private int step = 0;
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private int x3;
    private int y3;
    private int x4;
    private int y4;

    public PulseMove(int upX, int upY, int deltaUpX, int deltaUpY,
                     int rightX, int rightY, int deltaRightX, int deltaRightY,
                     int leftX, int leftY, int deltaLeftX, int deltaLeftY,
                     int downX, int downY, int deltaDownX, int deltaDownY,
                     boolean invertX, boolean invertY, boolean swapAxes, int holdFrames,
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
        // The hold length passes through scaleLevel first. If the result is below 1, step never
        // equals it, so the offset move never happens.
        this.holdFrames = scaleLevel(holdFrames);
    }

    @Override
    public final boolean update() {
        boolean r = false;
        int dx = context.getX();
        int dy = context.getY();
        context.reset();
        boolean active = dx != 0 || dy != 0;
        if (!active) {
            release();
            step = 0;
            resetActive();
        } else {
            // The direction is read only at step 0 and again at the offset move, so turning the
            // stick in between does not pick a new base point.
            if (step == 0) {
                if (dx > 0) {
                    moveTo(rightX, rightY);
                } else if (dx < 0) {
                    moveTo(leftX, leftY);
                } else if (dy > 0) {
                    moveTo(downX, downY);
                } else if (dy < 0) {
                    moveTo(upX, upY);
                }
                step++;
            } else if (step < holdFrames) {
                step++;
            } else if (step == holdFrames) {
                if (dx > 0) {
                    moveTo(x4, y4);
                } else if (dx < 0) {
                    moveTo(x3, y3);
                } else if (dy > 0) {
                    moveTo(x2, y2);
                } else if (dy < 0) {
                    moveTo(x1, y1);
                }
                // Only the offset move clears the active flag; the base move and the holding
                // updates leave it alone.
                resetActive();
                step++;
            }
            r = true;
        }
        return r;
    }
}
