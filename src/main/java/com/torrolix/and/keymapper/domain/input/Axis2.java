/*
 * Emulates a bounded axis from relative direction events. setDirection steps value up or down
 * between min and max, and the getters turn value into fixed outputs once it crosses a threshold.
 * setUpAxes stores a negative and a positive output for each of two channels and resets the range
 * to -5..5, with thresholds at -2 and 2. direction and touched hold the last event; reset clears
 * them but keeps value.
 */
package com.torrolix.and.keymapper.domain.input;

public class Axis2 implements DirectionalInput {
    private static final String TAG = Axis2.class.getSimpleName();

    public int code = -1;
    public String name;
    public int value;
    protected int max = 5;
    protected int min = -5;
    protected int highThreshold = 2;
    protected int lowThreshold = -2;
    public int direction;
    public boolean touched;
    boolean secondary;
    int negOutputA;
    int negOutputB;
    int posOutputA;
    int posOutputB;

    private Axis2( final int code, final String name ) {
        this.code = code;
        this.name = name;
    }

    public Axis2( RelAxis code ) {
        this( code.code, code.toString( ) );
    }

    @Override
    public final int getX() {
        return value;
    }

    @Override
    public final int getY() {
        return 0;
    }

    @Override
    public final int getOrientation( ) {
        return code;
    }

    public final float getNormalizedValue() {
        int currentValue = value;

        int centroid = (min + max) / 2;

        currentValue = Math.min(Math.max(currentValue, min), max);

        // Divides by the larger of max and |min| rather than by the half-span. With the -5..5
        // range the centroid is 0, so value 3 gives 0.6.
        return (1.0f * (currentValue - centroid) / Math.max(max, Math.abs(min)));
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
        return 0;
    }

    @Override
    public final int getOffsetX() {
        return value;
    }

    @Override
    public final int getOffsetY() {
        return 0;
    }

    @Override
    public final boolean isTouched( ) {
        final int currentValue = value;
        // The thresholds themselves count as touched, so with the defaults -2 and 2 already
        // qualify.
        return currentValue <= lowThreshold || currentValue >= highThreshold;
    }

    @Override
    public final int touchedFlag() {
        return isTouched( ) ? 1 : 0;
    }

    public final boolean isPressed( ) {
        return isTouched( );
    }

    public final void setValue( int value ) {
        this.value = value;
    }

    @Override
    public final boolean isBelowCenter( ) {
        return direction < 0;
    }

    @Override
    public final boolean isAboveCenter( ) {
        return direction > 0;
    }

    @Override
    public final void reset( ) {
        // value is left unchanged, so getAbsX can still report an output after reset.
        direction = 0;
        touched = false;
    }

    public final void setDirection(int newDirection) {
        direction = newDirection;
        touched = true;

        // Example: starting from 0, repeated +1 events give 1, 2, 3, 4, 5 and then hold at 5. A -1
        // while value is 3 falls to the else branch, so reversing first drops value to 0 before it
        // can count down.
        if ((newDirection > 0) && value >= 0) {
            if (value < max) {
                value++;
            }
        } else if ((newDirection < 0) && value <= 0) {
            if (value > min) {
                value--;
            }
        } else {
            value = 0;
        }
    }

    @Override
    public final int getAbsX( ) {
        int currentValue = value;
        // Value 2 or more gives posOutputA, -2 or less gives negOutputA, and anything in between
        // gives 0.
        return currentValue >= highThreshold ? posOutputA : currentValue <= lowThreshold ? negOutputA : 0;
    }

    @Override
    public final int getAbsY( ) {
        int currentValue = value;
        return currentValue >= highThreshold ? posOutputB : currentValue <= lowThreshold ? negOutputB : 0;
    }

    /**
     * The invert and symmetric flags are ignored. Every call also overwrites any earlier
     * thresholds with the fixed -5, -2, 2, 5.
     */
    @Override
    public final void setUpAxes(int negOutputA, int posOutputA, boolean invertedX, int negOutputB, int posOutputB, boolean invertedY, boolean symmetricX, boolean symmetricY) {
        this.negOutputA = negOutputA;
        this.negOutputB = negOutputB;
        this.posOutputA = posOutputA;
        this.posOutputB = posOutputB;
        setThresholds( -5, -2, 2, 5 );
    }

    public final void setThresholds(int absMin, int emuLowThreshold, int emuHighThreshold, int absMax) {
        min = absMin;
        max = absMax;
        lowThreshold = emuLowThreshold;
        highThreshold = emuHighThreshold;
    }

    @Override
    public String toString( ) {
        return this.getClass( ).getSimpleName( ) + "[" + RelAxis.fromCode( code ) + " #" + code + ", val=" + value + "]";
    }

    @Override
    public final boolean isSecondary( ) {
        return secondary;
    }

    @Override
    public final boolean isInverted( ) {
        return false;
    }
}
