package com.torrolix.and.keymapper.domain.calibration;

import android.view.View;

/**
 * Redraws the rectangles when any field gains or loses focus.
 */
public final class StickCalibrator$2 implements View.OnFocusChangeListener {
    final StickCalibrator calibrator;

    public StickCalibrator$2(StickCalibrator calibrator) {
        this.calibrator = calibrator;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        this.calibrator.updateRectangles();
    }
}
