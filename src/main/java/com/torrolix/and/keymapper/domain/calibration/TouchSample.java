/*
 * Holds the screen-absolute X and Y of one MotionEvent, read once at construction.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.view.MotionEvent;

public final class TouchSample {
    float rawX;
    float rawY;

    public TouchSample(MotionEvent event) {
        this.rawX = event.getRawX();
        this.rawY = event.getRawY();
    }
}
