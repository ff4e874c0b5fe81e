package com.torrolix.and.keymapper.domain.input;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A control read from a region of a touch device: setUp maps a screen rectangle onto the device's
 * own coordinates.
 */
public interface TouchSource {

    boolean isSwapped();

    void setUp(Rect screenArea, Point naturalScreenSize, boolean invertedX, boolean invertedY, boolean usesInvertedAxis, boolean swappedScreen);
}
