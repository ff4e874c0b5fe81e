/*
 * Redraws the calibration rectangles whenever an edit field gains or loses focus; the ordering
 * result of updateRectangles is ignored here.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.view.View;

public final class CalibrationFocusChangeListener implements View.OnFocusChangeListener {
    final StickCalibrator calibrator;

    public CalibrationFocusChangeListener(StickCalibrator calibrator) {
        this.calibrator = calibrator;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        this.calibrator.updateRectangles();
    }
}
