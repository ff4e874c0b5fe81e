/*
 * Timer task that copies the binding's current normalised X and Y into the calibration view and
 * asks the main thread to redraw it.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.ui.KeyMapperComponentCalibrationImageButton;
import com.torrolix.and.keymapper.ui.CalibrationRedrawRunnable;

import java.util.TimerTask;

public final class CalibrationViewRefreshTask extends TimerTask {
    final StickCalibrator calibrator;
    final KeyMapperComponent component;

    public CalibrationViewRefreshTask(StickCalibrator calibrator, KeyMapperComponent component) {
        this.calibrator = calibrator;
        this.component = component;
    }

    @Override
    public final void run() {
        KeyMapperComponentCalibrationImageButton view = this.calibrator.calibrationView;
        float x = this.component.binding.getNormalizedX();
        float y = this.component.binding.getNormalizedY();
        view.valueX = x;
        view.valueY = y;
        // Timer tasks run off the main thread, so the redraw is posted to the main looper; while
        // the view reports drawing, no further redraw is queued, and the next tick picks up the
        // newer values.
        if (!view.drawing) {
            new Handler(Looper.getMainLooper()).post(new CalibrationRedrawRunnable(view));
        }
    }
}
