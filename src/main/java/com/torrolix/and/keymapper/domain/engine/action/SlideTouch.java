package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * A touch put down at (x, y) that moves toward (toX, toY), step pixels each update. With times 0
 * it is a slide: the touch follows the button, stays at the target while the button is held and
 * lifts on release. Otherwise each press runs times swipes to their end, whatever the button does
 * meanwhile: down, moved to the target, lifted.
 */
public final class SlideTouch extends PressAction {
    private final int toX;
    private final int toY;
    private final int step;
    private final int times;
    private final int length;
    private int travelled;
    private int runsLeft;
    private boolean wasPressed;

    public SlideTouch(int x, int y, int toX, int toY, int step, int times, InputSource2 mapping, InputSource context) {
        super(x, y, mapping, context);
        this.toX = toX;
        this.toY = toY;
        this.step = step;
        this.times = times;
        this.length = Math.max(1, (int) Math.hypot(toX - x, toY - y));
    }

    @Override
    public final boolean update() {
        boolean pressed = context.isTouched();
        if (pressed && !wasPressed) {
            runsLeft = Math.max(1, times);
        }
        wasPressed = pressed;
        if (runsLeft > 0 && (pressed || times > 0)) {
            if (!isSticky()) {
                travelled = 0;
                moveTo(x, y);
            } else if (travelled < length) {
                travelled = step >= length - travelled ? length : travelled + step;
                moveTo(x + (toX - x) * travelled / length, y + (toY - y) * travelled / length);
            } else if (times > 0) {
                release();
                runsLeft--;
            }
            // Kept active, so it is updated every frame, until the slide reaches the target or
            // the last swipe is lifted.
            active = runsLeft > 0 && (times > 0 || travelled < length);
        } else {
            release();
            runsLeft = 0;
            resetActive();
        }
        return pressed;
    }

    @Override
    public final void onEnter() {
    }
}
