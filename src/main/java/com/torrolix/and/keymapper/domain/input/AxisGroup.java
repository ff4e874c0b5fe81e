/*
 * Extends a two-axis pair with a third axis and decides at each read which two of the three feed X
 * and Y. firstIsPrimary makes the choice: a mode set by setMode wins, then override, and otherwise
 * a live test of all three values. When it returns true, X reads first and Y reads second;
 * otherwise X reads second and Y reads third. The constructor replaces the default band bounds
 * with ones derived from each axis's range, and the ramps come from the inherited setUpAxes.
 */
package com.torrolix.and.keymapper.domain.input;

@SuppressWarnings("UnusedDeclaration")
public class AxisGroup extends AxisPair {
    private static final String TAG = AxisGroup.class.getSimpleName( );

    public static final Boolean AIR_MODE = true;
    public static final Boolean WHEEL_MODE = false;

    public Boolean airMode;

    private int firstHigh = 66;
    private int firstLow = -66;
    private int secondHigh = 66;
    private int secondLow = -66;
    private int thirdThreshold = 45;

    public Axis third;
    public Boolean override;

    public AxisGroup(Axis first, Axis second, final Axis third) {
        super( first, second );
        this.third = third;

        // Each band keeps the central share of the range. Example: 0..255 with 0.50 gives an edge
        // of 63.75, so after truncation firstLow is 63 and firstHigh is 191.
        int size = first.max - first.min;
        double ZONE_SIZE = 0.50;
        firstHigh = (int) (first.max - size * ZONE_SIZE / 2d);
        firstLow = (int) (size * ZONE_SIZE / 2d + first.min);

        size = second.max - second.min;
        ZONE_SIZE = 0.45;
        secondHigh = (int) (second.max - size * ZONE_SIZE / 2d);
        secondLow = (int) (size * ZONE_SIZE / 2d + second.min);

        size = third.max - third.min;
        ZONE_SIZE = 0.55;
        // The third axis has a single threshold; for 0..255 with 0.55 it is (int) 184.875 = 184.
        thirdThreshold = (int) (third.max - size * ZONE_SIZE / 2d);
    }

    /**
     * Any other string, null included, clears the mode, so the choice falls back to override or
     * the live test.
     */
    public final void setMode(final String value) {
        if ("AIR".equals( value )) {
            airMode = AIR_MODE;
        } else if ("WHEEL".equals( value )) {
            airMode = WHEEL_MODE;
        } else {
            airMode = null;
        }
    }

    private Axis primaryAxis( ) {
        final Axis firstAxis = first;
        final Axis secondAxis = second;
        return firstIsPrimary( firstAxis, secondAxis, third ) ? firstAxis : second;
    }

    private Axis secondaryAxis( ) {
        final Axis firstAxis = first;
        final Axis secondAxis = second;
        final Axis thirdAxis = third;
        return firstIsPrimary( firstAxis, secondAxis, thirdAxis ) ? second : thirdAxis;
    }

    @Override
    public final int getAbsX( ) {
        final Axis primaryAxis = primaryAxis( );
        int localValue = Math.max( Math.min( primaryAxis.value, primaryAxis.max ), primaryAxis.min );
        // Indexes the shared ramp with the chosen axis's clamped offset. Unlike Axis.getAbsX,
        // there is no fallback when the index passes the end of the ramp.
        return xValues.get( localValue - primaryAxis.min );
    }

    @Override
    public final int getAbsY( ) {
        final Axis secondaryAxis = secondaryAxis( );
        int localValue = Math.max( Math.min( secondaryAxis.value, secondaryAxis.max ), secondaryAxis.min );
        return yValues.get( localValue - secondaryAxis.min );
    }

    @Override
    public final float getNormalizedX( ) {
        return primaryAxis( ).getNormalizedValue( );
    }

    @Override
    public final float getNormalizedY( ) {
        return secondaryAxis( ).getNormalizedValue( );
    }

    @Override
    public final int getOffsetX( ) {
        return primaryAxis( ).value;
    }

    @Override
    public final int getXMin( ) {
        return primaryAxis( ).min;
    }

    @Override
    public final int getOffsetY( ) {
        return secondaryAxis( ).value;
    }

    @Override
    public final boolean isTouched( ) {
        // A null second makes the group report untouched outright.
        return second != null && (primaryAxis( ).isTouched( ) || secondaryAxis( ).isTouched( ));
    }

    @Override
    public final void reset( ) {
    }

    private boolean firstIsPrimary(final Axis first, final Axis second, final Axis third) {
        if (airMode != null) {
            return airMode;
        }

        if (override != null) {
            return override;
        }

        // Live test: first is primary only while the third axis is above its threshold and both
        // first and second sit strictly inside their central bands.
        return (third.value > thirdThreshold && first.value > firstLow && first.value < firstHigh && second.value > secondLow && second.value < secondHigh);

    }

    @Override
    public final void setUpAxes(int minX, int maxX, boolean invertedX, int minY, int maxY, boolean invertedY, boolean symmetricX, boolean symmetricY) {
        super.setUpAxes( minX, maxX, invertedX, minY, maxY, invertedY, symmetricX, symmetricY );
    }
}
