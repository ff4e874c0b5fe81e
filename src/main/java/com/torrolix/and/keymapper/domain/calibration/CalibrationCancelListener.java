/*
 * Runs when the dialog is cancelled instead of clicked; it raises the calibrator's cancel flag to
 * stop sampling and clears service.loaded, without the reset that the button handlers perform.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.content.DialogInterface;

import com.torrolix.and.keymapper.KeyMapperService;

public final class CalibrationCancelListener implements DialogInterface.OnCancelListener {
    final StickCalibrator calibrator;
    final KeyMapperService service;

    public CalibrationCancelListener(StickCalibrator calibrator, KeyMapperService keyMapperService) {
        this.calibrator = calibrator;
        this.service = keyMapperService;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.calibrator.cancelled = true;
        this.service.loaded = false;
    }
}
