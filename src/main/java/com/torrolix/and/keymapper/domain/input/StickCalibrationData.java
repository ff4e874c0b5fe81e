/*
 * Holds one CalibrationRange for the minus and plus half of each of the x, y and z axes; toString
 * prints all six, showing "null" for any unset.
 */
package com.torrolix.and.keymapper.domain.input;

public final class StickCalibrationData {
	public CalibrationRange xMinus;
	public CalibrationRange xPlus;
	public CalibrationRange yMinus;
	public CalibrationRange yPlus;
	public CalibrationRange zMinus;
	public CalibrationRange zPlus;

	@Override
	public final String toString() {
		return "StickCalibrationData x-=" +xMinus +  ", x+= " + xPlus + ", y-=" + yMinus + ", y+=" + yPlus + ", z-=" + zMinus + ", z+=" + zPlus +"]";
	}
}
