package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * Autofire: while the button is held the key goes down and up again and again, changing state
 * every interval ticks; speed sets the interval through scaleLevel.
 */
public class RepeatKeyAction extends KeyPressAction {
    final int interval;
    int counter;

    public RepeatKeyAction(int keyCode, int speed, InputSource2 mapping, InputSource context, char tag) {
        super(keyCode, mapping, context, tag);
        this.interval = Math.max(1, scaleLevel(speed));
    }

    @Override
    public boolean update() {
        boolean pressed = context.isTouched();
        if (pressed) {
            if (counter <= 0) {
                setKey(!keyDown);
                counter = nextInterval();
            } else {
                counter--;
            }
            active = true;
        } else {
            release();
            counter = 0;
            resetActive();
        }
        return pressed;
    }

    /**
     * Ticks until the next change of state.
     */
    int nextInterval() {
        return interval;
    }
}
