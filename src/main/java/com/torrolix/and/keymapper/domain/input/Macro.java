/*
 * Pairs two emulated axes into a two-dimensional input. getAbsX and getAbsY map each axis's value
 * to fixed outputs by its thresholds, while getX, getY and isTouched read the last direction
 * instead. setUpAxes uses only its second and fifth numbers, as output magnitudes, plus the two
 * invert flags.
 */
package com.torrolix.and.keymapper.domain.input;

@SuppressWarnings("UnusedDeclaration")
public class Macro implements InputSource {
	private static final String TAG = Macro.class.getSimpleName( );

	public Axis2 first;
	public Axis2 second;
	private int firstPos;
	private int firstNeg;
	private int secondPos;
	private int secondNeg;
	private boolean firstInvert;
	private boolean secondInvert;

	public Macro(Axis2 first, Axis2 second) {
		this.first = first;
		this.second = second;
	}

    public final Axis2 getFirst( ) {
		return first;
	}

	public final Axis2 getSecond( ) {
		return second;
	}

	@Override
	public final boolean isInverted( ) {
		return false;
	}

	@Override
	public final int getAbsX( ) {
		int localValue = first.value;
		// At or above highThreshold the result is firstNeg; at or below lowThreshold it is
		// firstPos. Example: setUpAxes(_, 10, false, ...) sets firstNeg to 10, so a high value
		// gives 10, and invertedX makes it -10.
		return localValue >= first.highThreshold ? firstNeg : (localValue <= first.lowThreshold) ? firstPos : 0;
	}

	@Override
	public final int getAbsY( ) {
		int localValue = second.value;
		return localValue >= second.highThreshold ? secondNeg : (localValue <= second.lowThreshold) ? secondPos : 0;
	}

	@Override
	public final int getX( ) {
		// Returns the last event's direction, with the sign flipped when inverted. It can be
		// nonzero while value is still between the thresholds.
		return firstInvert ? -first.direction : first.direction;
	}

	@Override
	public final int getY( ) {
		return secondInvert ? -second.direction : second.direction;
	}

	@Override
	public final int getOrientation( ) {
		return first.code + 1000 * second.code;
	}

	@Override
	public final float getNormalizedX( ) {
		return first.getNormalizedValue( );
	}

	@Override
	public final float getNormalizedY( ) {
		return second.getNormalizedValue( );
	}

	@Override
	public final int getOffsetX( ) {
		return first.value;
	}

	@Override
	public final int getOffsetY( ) {
		// Any exception while reading second, such as one from a null second, is rethrown wrapped
		// in a RuntimeException.
		try {

			return second.value;
		} catch (Exception e) {
			new StringBuilder( ).append( "exception " ).append( this );
			throw new RuntimeException( e );
		}
	}

	@Override
	public final boolean isTouched( ) {
		// isTouched tracks direction, but touchedFlag uses the threshold test in Axis2.isTouched,
		// so the two can disagree.
		return first.direction != 0 || (second != null && second.direction != 0);
	}

	@Override
	public final boolean isSecondary() {
		return (first.secondary && (second == null || second.secondary));
	}

	@Override
	public final int touchedFlag( ) {
		if (first.isTouched( )) {
			return (second != null && second.isTouched( )) ? 3 : 1;
		} else {
			return ((second != null) && second.isTouched( )) ? 2 : 0;
		}
	}

	@Override
	public final void reset( ) {
		first.direction = 0;
		// Requires a non-null second. The values are left in place for the output getters.
		second.direction = 0;
		first.touched = false;
		second.touched = false;
	}

	@Override
	public final void setUpAxes(int minRaw, int minX, boolean invertedX, int maxRaw, int maxY, boolean invertedY, boolean symmetricX, boolean symmetricY) {
		if (invertedX) {
			firstPos = minX;
			firstNeg = -minX;
		} else {
			firstPos = -minX;
			firstNeg = minX;
		}

		if (invertedY) {
			secondPos = maxY;
			secondNeg = -maxY;
		} else {
			secondPos = -maxY;
			secondNeg = maxY;
		}
		firstInvert = invertedX;
		secondInvert = invertedY;
	}

	@Override
	public String toString( ) {
		return TAG + "[" + first + ", " + second + "]";
	}
}
