/*
 * Redraws the calibration rectangles when an edit field's action fires; a true result for
 * out-of-order bounds consumes the action, and false leaves default handling.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.view.KeyEvent;
import android.widget.TextView;

public final class CalibrationEditorActionListener implements TextView.OnEditorActionListener {
    final StickCalibrator calibrator;

    public CalibrationEditorActionListener(StickCalibrator calibrator) {
        this.calibrator = calibrator;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return this.calibrator.updateRectangles();
    }
}
