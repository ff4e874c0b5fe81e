/*
 * Handles the negative button: it raises the cancel flag so any sampling in progress stops or runs
 * on without delay, then ends the session with resetCalibration, leaving the stored calibration
 * untouched.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.content.DialogInterface;

import com.torrolix.and.keymapper.KeyMapperService;

public final class CalibrationCancelButtonListener implements DialogInterface.OnClickListener {
    final StickCalibrator calibrator;
    final KeyMapperService service;

    public CalibrationCancelButtonListener(StickCalibrator calibrator, KeyMapperService keyMapperService) {
        this.calibrator = calibrator;
        this.service = keyMapperService;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        this.calibrator.cancelled = true;
        this.calibrator.resetCalibration(this.service, dialogInterface);
    }
}
