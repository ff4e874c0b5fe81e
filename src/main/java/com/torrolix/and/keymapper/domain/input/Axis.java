/*
 * Models one absolute input axis with a calibration band around its resting value and maps raw
 * readings to output through lookup ramps. recalculate derives min, max, the dead band
 * (lowDead..highDead) and the limits from the raw range, step and defaultValue. It runs from the
 * constructor and from recenter, and the calibration setters can then override single bounds.
 * setUpAxes must run before getX, getAbsX or getAbsY, because those index the ramp lists it fills.
 * isTouched compares value against the dead band.
 */
package com.torrolix.and.keymapper.domain.input;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public final class Axis extends AbsAxis2 implements AxisCalibrationEditor, DirectionalInput {
    public boolean inverted;
    public boolean atEdge;
    protected int max;
    protected int min;
    private int lowDead;
    private int highDead;
    private int lowLimit;
    private int highLimit;
    private List<Integer> xValues;
    private List<Integer> yValues;
    /**
     * Package-private. When set before recalculate, a centred axis gets a dead band widened to be
     * even around the middle of the range.
     */
    boolean symmetric = false;
    /**
     * A joined axis is kept out of new pairs until unjoin clears it. flagOnly marks an axis that
     * is only read as a flag.
     */
    public boolean joined;
    public boolean flagOnly;

    public Axis(int code, int minRaw, int maxRaw, int fuzz, int resolution, int flat, int defaultValue) {
        super(code, minRaw, maxRaw, fuzz, resolution, flat, defaultValue);
        // Runs after super, so step, minRaw, maxRaw and defaultValue are already in place when the
        // band is derived.
        recalculate();
        value = defaultValue;
    }

    @Override
    public final void recalculate() {
        min = Math.min(minRaw, maxRaw);
        max = Math.max(minRaw, maxRaw);

        // Distance from the resting value to the nearer end; a centred axis gets its limits this
        // far to either side. Example: range 0..255 with default 128 gives d = min(128, 127) =
        // 127, so lowLimit is 1 and highLimit is 255.
        int d = Math.min(Math.abs(defaultValue - min), Math.abs(max - defaultValue));

        // A resting value within one step of the low end marks the axis as resting at an edge, and
        // its dead band then starts at the bottom.
        if (defaultValue - step <= min) {
            atEdge = true;
            lowDead = Math.min(min, defaultValue);
            lowLimit = min;
            // With no step the band reaches a tenth of the span above rest, otherwise two steps.
            // Example: 0..255 with default 0 and step 0 gives highDead 25; step 4 gives 8.
            highDead = Math.min(defaultValue + (step == 0 ? Math.abs(max - defaultValue) / 10 : step * 2), max);
            highLimit = max;
        } else if (defaultValue + step >= max) {
            atEdge = true;

            highDead = max;
            highLimit = max;

            int padding = (step == 0 ? Math.abs(min - defaultValue) / 10 : step * 2);

            lowDead = Math.max(defaultValue - padding, min);
            lowLimit = min;
        } else {
            atEdge = false;

            int lowNormal = defaultValue - step;
            int highNormal = defaultValue + step;

            // Example: 0..255 with default 100 and step 10 gives a band of 90..110. The centroid
            // is 127 and maxOffset is 37, so the band widens to 90..164.
            if (symmetric) {
                int centroid = (min + max) / 2;
                int maxOffset = Math.max(Math.abs(centroid - lowNormal), Math.abs(centroid - highNormal));
                lowNormal = Math.min(lowNormal,  centroid - maxOffset);
                highNormal = Math.max(highNormal, centroid + maxOffset);
            }

            lowDead = lowNormal;
            highDead = highNormal;
            lowLimit = Math.max(min, defaultValue - d);
            highLimit = Math.min(max, defaultValue + d);
        }
        // Each recalculation discards the current reading, so after a calibration change the axis
        // reads as resting until the next event.
        value = defaultValue;
    }

    @Override
    public final int getX() {
        return getAbsX();
    }

    @Override
    public final int getY() {
        return 0;
    }

    @Override
    public final int getOrientation() {
        return code;
    }

    @Override
    public final int getMax() {
        return max;
    }

    @Override
    public final int getHighDead() {
        return highDead;
    }

    @Override
    public final int getHighLimit() {
        return highLimit;
    }

    @Override
    public final int getLowLimit() {
        return lowLimit;
    }

    @Override
    public final int getMin() {
        return min;
    }

    @Override
    public final int getLowDead() {
        return lowDead;
    }

    /**
     * Clamps value into min..max and divides its offset from the midpoint by the larger half-span.
     * Example: for 0..255 the midpoint is 127; value 255 gives 128/128 = 1.0, and value 0 gives
     * -127/128.
     */
    public final float getNormalizedValue() {
        int currentValue = value;
        int centroid = (min + max) / 2;
        currentValue = Math.min(Math.max(currentValue, min), max);
        return (1.0f * (currentValue - centroid) / Math.max(max - centroid, Math.abs(min - centroid)));
    }

    @Override
    public final float getNormalizedX() {
        return getNormalizedValue();
    }

    @Override
    public final float getNormalizedY() {
        return 0.0f;
    }

    @Override
    public final int getCenter() {
        return defaultValue;
    }

    @Override
    public final int getOffsetX() {
        return value;
    }

    @Override
    public final int getOffsetY() {
        return 0;
    }

    /**
     * Only values strictly outside the dead band count as touched; a value equal to lowDead or
     * highDead still counts as resting.
     */
    @Override
    public final boolean isTouched() {
        final int currentValue = value;
        return currentValue < lowDead || currentValue > highDead;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final boolean isBelowCenter() {
        return value < defaultValue;
    }

    @Override
    public final boolean isAboveCenter() {
        return value > defaultValue;
    }

    public final boolean isAtEdge() {
        return atEdge;
    }

    /**
     * Empty override, so value is not returned to defaultValue, and the inherited release() leaves
     * the reading unchanged.
     */
    @Override
    public final void reset() {
    }

    @Override
    public final void setHighDead(int highDead) {
        this.highDead = highDead;
    }

    @Override
    public final void setHighLimit(int highLimit) {
        this.highLimit = highLimit;
    }

    @Override
    public final void setLowDead(int lowDead) {
        this.lowDead = lowDead;
    }

    @Override
    public final void setLowLimit(int lowLimit) {
        this.lowLimit = lowLimit;
    }

    /**
     * Each list is created once and reused on later calls. The same centre flag picks symmetric or
     * plain ramps for both lists.
     */
    @Override
    public final void setUpAxes(int minX, final int maxX, final boolean invertedX, int minY, int maxY, final boolean invertedY, final boolean touchPad,final boolean centre) {
        if (xValues == null) {
            xValues = new ArrayList<Integer>();
        }

        if (centre) {
            RampGenerator.fillSymmetricRamp(xValues, this, minX, maxX, invertedX);
        } else {
            RampGenerator.fillRamp(xValues, this, minX, maxX, invertedX);
        }

        if (yValues == null) {
            yValues = new ArrayList<Integer>();
        }

        if (centre) {
            RampGenerator.fillSymmetricRamp(yValues, this, minY, maxY, invertedY);
        } else {
            RampGenerator.fillRamp(yValues, this, minY, maxY, invertedY);
        }
    }

    @Override
    public final int getAbsX() {
        int localValue = value;
        // Clamping first keeps the index at zero or above, with min mapping to ramp entry 0.
        localValue = Math.max(Math.min(localValue, max), min) - min;
        int rampValue;
        // A ramp shorter than the clamped range throws here, and the retry clamps the index to the
        // last entry. An empty ramp still throws, and a null list is not caught.
        try {
            rampValue = xValues.get(localValue);
        } catch (final IndexOutOfBoundsException ex) {
            rampValue = xValues.get(Math.max(0, Math.min(xValues.size() - 1, localValue)));
        }
        return rampValue;
    }

    @Override
    public final int getAbsY() {
        int localValue = value;
        localValue = Math.max(Math.min(localValue, max), min) - min;
        int rampValue;
        try {
            rampValue = yValues.get(localValue);
        } catch (final IndexOutOfBoundsException ex) {
            rampValue = yValues.get(Math.max(0, Math.min(yValues.size() - 1, localValue)));
        }
        return rampValue;
    }

    @Override
    public final String toString() {
        return AxisCode.nameOf(code) + "[#" + code + ", val=" + value + ", (" + min + "," + lowLimit + "," + lowDead + "," + highDead + "," + highLimit + "," + max + ")(" + minRaw + "," + maxRaw + "," + step + ((resolutionCap != -1) ? "(" + resolutionCap + ")" : "") + "," + fuzz + "," + flat + "," + defaultValue + "), sin=" + atEdge + "]";
    }

    @Override
    public final int touchedFlag() {
        return isTouched() ? 1 : 0;
    }

    public final void unjoin() {
        joined = false;
    }

    /**
     * Moves rest to the midpoint of the range and rebuilds the band, which also resets value.
     */
    public final void recenter() {
        int newCCenterValue = (min + max) / 2;

        defaultValue = newCCenterValue;
        recalculate();
    }

    @Override
    public final boolean isInverted() {
        return inverted;
    }


}
