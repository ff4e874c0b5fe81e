/*
 * Represents a single key as an input source, where a value above zero means pressed. setUpAxes
 * chooses the single output sent while the key is pressed. Only the X channel carries data, and
 * every Y getter returns 0. The public flags are set and read by other code; this class reads only
 * code, value, unmanaged and secondary.
 */
package com.torrolix.and.keymapper.domain.input;

@SuppressWarnings("UnusedDeclaration")
public final class KeyBinding implements InputSource {

    private int outputMax;
    private int outputMin;

    public int code = -1;
    public String label;
    public boolean secondary;
    public boolean unmanaged;
    public int value;
    /**
     * True for a key the device does not report: a slot filled by setup, free to edit. Callers
     * also read it as disabled.
     */
    public boolean editable;
    public boolean held;
    public boolean repeat;
    public boolean hidden;
    public boolean passive;
    public boolean toggled;

    public KeyBinding(int keyCode, String name) {
        code = keyCode;
        this.label = name;
    }

    /**
     * Copies the key's secondary flag; the two-argument constructor leaves it false.
     */
    public KeyBinding(KeyCode key) {
        this(key.code, key.toString( ));
        this.secondary = key.isSecondary;
    }

    @Override
    public final int touchedFlag() {
        return isTouched() ? 1 : 0;
    }

    @Override
    public final int getAbsX( ) {
        // Example: setUpAxes(0, 255, false, ...) sends 255 while the key is pressed; with invertX
        // the first value, 0, is sent instead.
        return value > 0 ? outputMax : 0;
    }

    @Override
    public final int getAbsY( ) {
        return 0;
    }

    @Override
    public final int getX( ) {
        return getAbsX( );
    }

    @Override
    public final int getY( ) {
        return getAbsY( );
    }

    @Override
    public final int getOrientation( ) {
        return code;
    }

    @Override
    public final float getNormalizedX( ) {
        // Returns the raw value as a float, so a pressed key with value 1 gives 1.0 without any
        // scaling.
        return value;
    }

    @Override
    public final float getNormalizedY( ) {
        return 0.0f;
    }

    @Override
    public final int getOffsetX( ) {
        return value;
    }

    @Override
    public final int getOffsetY( ) {
        return 0;
    }

    @Override
    public final boolean isTouched( ) {
        // Zero and negative values both count as released.
        return value > 0;
    }

    @Override
    public final boolean isInverted( ) {
        return false;
    }

    public final boolean isPressed( ) {
        return isTouched( );
    }

    @Override
    public final boolean isSecondary( ) {
        return secondary;
    }

    @Override
    public final void reset( ) {
    }

    @Override
    public final void setUpAxes(int firstValue, int secondValue, boolean invertX, int thirdValue, int fourthValue, boolean invertY, boolean symmetricX, boolean symmetricY) {
        if (invertX) {
            outputMin = secondValue;
            outputMax = firstValue;
        } else {
            outputMin = firstValue;
            outputMax = secondValue;
        }
    }

    @Override
    public final String toString( ) {
        return this.getClass( ).getSimpleName( ) + "[" + KeyCode.fromCode( code ) + " #" + code + ", val=" + value + ", managed=" + !unmanaged + ", active=" + isTouched( ) + "]";
    }
}
