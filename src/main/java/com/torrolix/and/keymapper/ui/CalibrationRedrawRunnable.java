/*
 * Runnable that, when run, calls invalidate on the calibration button it was given, so Android
 * redraws that button.
 */
package com.torrolix.and.keymapper.ui;

public final class CalibrationRedrawRunnable implements Runnable
{
	final KeyMapperComponentCalibrationImageButton button;

	public CalibrationRedrawRunnable(KeyMapperComponentCalibrationImageButton paramKeyMapperComponentCalibrationImageButton) {
		button = paramKeyMapperComponentCalibrationImageButton;
	}

	@Override
	public final void run()
	{
		button.invalidate();
	}
}
