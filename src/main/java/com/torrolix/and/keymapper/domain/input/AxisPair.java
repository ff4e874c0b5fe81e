/*
 * Joins two axes into one two-dimensional input, with X read from first and Y from second through
 * lookup ramps that setUpAxes builds. The ramps must exist before getX or getAbsX runs. isTouched,
 * touchedFlag and isSecondary allow a null second, but getAbsY, getY and getOrientation read it
 * directly.
 */
package com.torrolix.and.keymapper.domain.input;

import java.util.ArrayList;
import java.util.List;

public class AxisPair implements InputSource {
    private static final String TAG = AxisPair.class.getSimpleName( );
    public Axis first;
    public Axis second;
    List<Integer> xValues;
    List<Integer> yValues;

    public AxisPair(Axis first, Axis second) {
        this.first = first;
        this.second = second;
    }

    public final Axis getFirst( ) {
        return first;
    }

    public final Axis getSecond( ) {
        return second;
    }

    @Override
    public final boolean isInverted( ) {
        return first.inverted;
    }

    public final boolean isPassive( ) {
        return first.isPassive( );
    }

    @Override
    public int getAbsX( ) {
        // Clamping through getXMin lets a subclass move the lower bound and the index base
        // together; that bound maps to ramp entry 0.
        int localValue = Math.max( Math.min( first.value, first.max ), getXMin( ) );
        return xValues.get( localValue - getXMin( ) );
    }

    public int getXMin( ) {
        return first.min;
    }

    @Override
    public int getAbsY( ) {
        int localValue = Math.max( Math.min( second.value, second.max ), second.min );
        return yValues.get( localValue - second.min );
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
    public float getNormalizedX( ) {
        return first.getNormalizedValue( );
    }

    @Override
    public float getNormalizedY( ) {
        return second.getNormalizedValue( );
    }

    @Override
    public int getOffsetX( ) {
        return first.value;
    }

    @Override
    public int getOffsetY( ) {
        return second.value;
    }

    @Override
    public boolean isTouched( ) {
        return first.isTouched( ) || (second != null && second.isTouched( ));
    }

    @Override
    public final int touchedFlag( ) {
        // Bit flags: 1 when first is touched, 2 when second is, 3 when both are.
        if (first.isTouched( )) {
            return ((second != null && second.isTouched( )) ? 3 : 1);
        } else {
            return (((second != null) && second.isTouched( )) ? 2 : 0);
        }
    }

    @Override
    public final boolean isSecondary( ) {
        // Secondary only when first is secondary and second is either absent or secondary too.
        return (first.secondary && (second == null || second.secondary));
    }

    @Override
    public void setUpAxes(int minX, int maxX, boolean invertedX, int minY, int maxY, boolean invertedY, boolean symmetricX, boolean symmetricY) {
        if (xValues == null) {
            xValues = new ArrayList<Integer>( );
        }
        RampGenerator.fillRamp( xValues, first, minX, maxX, invertedX );

        if (yValues == null) {
            yValues = new ArrayList<Integer>( );
        }
        RampGenerator.fillRamp( yValues, second, minY, maxY, invertedY );
    }

    @Override
    public String toString( ) {
        return getClass( ).getSimpleName( ) + "[" + first + ", " + second + "]";
    }

    @Override
    public void reset( ) {
    }

    @Override
    public final int getOrientation( ) {
        // Packs both codes into one key; for example, codes 3 and 4 give 4003. Keys stay distinct
        // while first.code is between 0 and 999.
        return first.code + 1000 * second.code;
    }

}
