package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * Bounds-mode stick that drags one touch from (x, y) within [minX, maxX] x [minY, maxY]. Each
 * deflection steps the origin through isWithin; when that reports a reset the touch is lifted and
 * put down again at the new origin. A step is taken every activationDelay ticks while held, and the
 * touch is lifted holdTicks idle updates after the stick goes back to rest.
 */
public abstract class ThresholdMoveAction extends PointAction {
    int x;
    int y;
    int originX;
    int originY;
    int minX;
    int minY;
    int maxX;
    int maxY;
    private int stepInterval;
    private int stepCounter;
    private int holdTicks;
    private int idleCounter;

    public ThresholdMoveAction(int posX, int posY, int minX, int minY, int maxX, int maxY, int polarity, boolean invertX, boolean invertY, boolean swapAxes,
            int activationDelay, int holdTicks, InputSource2 mapping, InputSource context) {
        super(mapping, context);
        this.x = posX;
        this.y = posY;
        this.originX = posX;
        this.originY = posY;
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.swapAxes = swapAxes;
        int v = scaleSpeed(polarity);
        context.setUpAxes(-v, v, invertX, -v, v, invertY, true, false);
        this.stepInterval = scaleLevel(activationDelay);
        this.holdTicks = holdTicks;
    }

    /**
     * Adds (dx, dy) to the origin; true when the origin was reset instead of moved.
     */
    abstract boolean isWithin(int dx, int dy);

    @Override
    public boolean update() {
        int dx = context.getX();
        int dy = context.getY();
        boolean deflected = dx != 0 || dy != 0;
        if (deflected) {
            context.reset();
            idleCounter = holdTicks;
            if (stepCounter <= 0) {
                if (swapAxes) {
                    int aux = dx;
                    dx = dy;
                    dy = aux;
                }
                if (isWithin(dx, dy)) {
                    release();
                }
                moveTo(originX, originY);
                active = true;
                stepCounter = stepInterval;
            } else {
                stepCounter--;
            }
        } else if (idleCounter <= 0) {
            resetActive();
            release();
            stepCounter = 0;
        } else {
            idleCounter--;
        }
        return deflected;
    }

    @Override
    public void onEnter() {
    }
}
