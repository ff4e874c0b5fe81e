/*
 * Handles the start button, which toggles between starting and clearing. With xMinField empty, it
 * disables the fields and posts a fresh CalibrationSamplingSequence; otherwise it re-enables the
 * fields and blanks the displayed bounds.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.StickCalibrationData;
import com.torrolix.and.keymapper.ui.UiUtil;

public final class CalibrationStartListener implements View.OnClickListener {
    final StickCalibrator calibrator;
    final KeyMapperComponent component;
    final AlertDialog dialog;
    final KeyMapperService service;

    public CalibrationStartListener(StickCalibrator calibrator, KeyMapperComponent component, AlertDialog alertDialog, KeyMapperService keyMapperService) {
        this.calibrator = calibrator;
        this.component = component;
        this.dialog = alertDialog;
        this.service = keyMapperService;
    }

    @Override
    public final void onClick(View view) {
        // Cleared so that a pass begun after an earlier cancel waits and samples normally.
        this.calibrator.cancelled = false;
        String value = UiUtil.getViewValue(this.calibrator.xMinField);
        if ((value == null) || (value.length() <= 0)) {
            this.calibrator.setFieldsEnabled(false);

            StickCalibrationData data = new StickCalibrationData();
            new Handler().post(new CalibrationSamplingSequence(calibrator, component, service, dialog, data));
        } else {
            this.calibrator.setFieldsEnabled(true);

            // The null bounds make the scaling in displayCalibrationValues throw, so its catch
            // writes null into all twelve fields and clears the rectangles; for a binding that is
            // not an AxisPair, it returns without writing anything.
            this.calibrator.displayCalibrationValues(null, null, null, null, null, null, null, null, null, null, null, null, component.binding);
        }
    }
}
