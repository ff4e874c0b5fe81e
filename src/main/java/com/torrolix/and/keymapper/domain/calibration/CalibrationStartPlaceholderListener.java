/*
 * Dialog click handler whose onClick takes no action, so a click has only whatever effect the
 * dialog itself applies.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.content.DialogInterface;

public final class CalibrationStartPlaceholderListener implements DialogInterface.OnClickListener {
    final StickCalibrator calibrator;

    public CalibrationStartPlaceholderListener(StickCalibrator calibrator) {
        this.calibrator = calibrator;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
    }
}
