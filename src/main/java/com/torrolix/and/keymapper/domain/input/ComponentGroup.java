/*
 * Combines four key bindings into a d-pad style input, with up and down driving the X outputs and
 * left and right driving Y. setUpAxes stores an output for each key, swapping within a pair when
 * that pair is inverted. The getters then pick among these outputs by which keys have a positive
 * value.
 */
package com.torrolix.and.keymapper.domain.input;

public final class ComponentGroup implements InputSource {
    public KeyBinding left;
    public KeyBinding right;
    public KeyBinding up;
    public KeyBinding down;
    private int upOutput;
    private int downOutput;
    private int leftOutput;
    private int rightOutput;

    public ComponentGroup(KeyBinding left, KeyBinding right, KeyBinding up, KeyBinding down) {
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    @Override
    public final boolean isInverted( ) {
        return false;
    }

    @Override
    public final boolean isSecondary( ) {
        return (left.secondary && right.secondary && up.secondary && down.secondary);
    }

    public final KeyBinding getRight( ) {
        return right;
    }

    public final KeyBinding getUp( ) {
        return up;
    }

    public final KeyBinding getDown( ) {
        return down;
    }

    public final KeyBinding getLeft( ) {
        return left;
    }

    @Override
    public final int getAbsX( ) {
        // When both are held, up wins over down; when neither is held the result is 0.
        return up.value > 0 ? upOutput : down.value > 0 ? downOutput : 0;
    }

    @Override
    public final int getAbsY( ) {
        return left.value > 0 ? leftOutput : right.value > 0 ? rightOutput : 0;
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
    public final float getNormalizedX( ) {
        // Offsets are -1, 0 or 1, so the normalized value is one of those as a float.
        return getOffsetX( );
    }

    @Override
    public final float getNormalizedY( ) {
        return getOffsetY( );
    }

    @Override
    public final int getOrientation( ) {
        // Packs the two codes as left + 1000 × up.
        return left.code + up.code * 1000;
    }

    @Override
    public final int getOffsetX( ) {
        return up.value > 0 ? -1 : down.value > 0 ? 1 : 0;
    }

    @Override
    public final int getOffsetY( ) {
        return left.value > 0 ? -1 : right.value > 0 ? 1 : 0;
    }

    @Override
    public final boolean isTouched( ) {
        return getOffsetX( ) != 0 || getOffsetY( ) != 0;
    }

    @Override
    public final int touchedFlag( ) {
        // Uses the same bit layout as AxisPair: 1 for the up/down keys, 2 for left/right, 3 for
        // both.
        if (getOffsetX( ) != 0) {
            return (getOffsetY( ) != 0 ? 3 : 1);
        } else {
            return ((getOffsetY( ) != 0) ? 2 : 0);
        }
    }

    @Override
    public final void setUpAxes(int firstInValue, int firstOutValue, boolean invertFirst, int secondInValue, int secondOutValue, boolean invertSecond, boolean symmetricFirst, boolean symmetricSecond) {
        // Example: (-100, 100, false, ...) gives up -100 and down 100; with invertFirst set, up is
        // 100 and down is -100.
        if (invertFirst) {
            upOutput = firstOutValue;
            downOutput = firstInValue;
        } else {
            upOutput = firstInValue;
            downOutput = firstOutValue;
        }

        if (invertSecond) {
            leftOutput = secondOutValue;
            rightOutput = secondInValue;
        } else {
            leftOutput = secondInValue;
            rightOutput = secondOutValue;
        }
    }

    @Override
    public final void reset( ) {
    }
}
