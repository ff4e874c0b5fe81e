/*
 * Drives one automatic calibration pass as a chain of Runnables on a Handler. Each step records
 * the range sampled during the previous prompt into the shared StickCalibrationData, sets the
 * arrow, shows the next prompt and posts the following step 2000 ms later. After the X-negative,
 * X-positive, Y-negative and Y-positive prompts, the chain either applies padded bounds (dialog
 * showing, component not displayed) or adds one Z prompt and a final unpadded apply. After a
 * cancel, every delay is 0 and sampleRange returns at once, so the chain runs to its end without
 * waiting.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.app.AlertDialog;
import android.os.Handler;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.input.CalibrationRange;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.StickCalibrationData;

/**
 * Walks through the directions of the stick (or accelerometer), sampling each
 * one after a delay, and finally applies the sampled bounds.
 */
final class CalibrationSamplingSequence implements Runnable {
    /**
     * Shared with the listeners: its cancelled flag shortens the delays and stops sampling, and
     * its view, status text and fields are what each step updates.
     */
    final StickCalibrator calibrator;
    final KeyMapperComponent component;
    final KeyMapperService service;
    final AlertDialog dialog;
    /**
     * Filled step by step (xMinus, xPlus, yMinus, yPlus, then the Z ranges) before being passed to
     * applySampledBounds.
     */
    final StickCalibrationData data;

    CalibrationSamplingSequence(StickCalibrator calibrator, KeyMapperComponent component, KeyMapperService keyMapperService, AlertDialog alertDialog, StickCalibrationData data) {
        this.calibrator = calibrator;
        this.component = component;
        this.service = keyMapperService;
        this.dialog = alertDialog;
        this.data = data;
    }

    @Override
    public final void run() {
        // Clears any rectangles left from an earlier pass before the first prompt.
        calibrator.clearCalibrationRects();
        if (calibrator.calibrationView != null) {
            calibrator.calibrationView.arrowDirection = 3;
        }

        // A component that is not displayed gets the stick prompts, and a displayed one gets the
        // accelerometer prompts; the same test picks the ending in RestoreRegistersAndStop.
        if (!component.isDisplayed()) {
            calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_stick_left_delay));
        } else {
            calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_accel_x_negative_delay));
        }

        // The Handler posts to the looper of the thread running this step; the 2000 ms gives the
        // user time to hold the position before sampling begins.
        new Handler().postDelayed(new ConfigureRangeXMax(), calibrator.cancelled ? 0 : 2000);
    }

    private class ConfigureRangeXMax implements Runnable {
        ConfigureRangeXMax() {
        }

        @Override
        public void run() {
            // Samples the position asked for by the first prompt; sampleRange takes up to 50
            // readings 40 ms apart, so this step alone can take about 2 s before the next prompt
            // appears.
            data.xMinus = calibrator.sampleRange(component);
            if (calibrator.calibrationView != null) {
                calibrator.calibrationView.arrowDirection = 4;
            }

            if (!component.isDisplayed()) {
                calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_stick_right_delay));
            } else {
                calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_accel_x_positive_delay));
            }

            new Handler().postDelayed(new ConfigureRangeYMin(), calibrator.cancelled ? 0 : 2000);
        }

        private class ConfigureRangeYMin implements Runnable {
            ConfigureRangeYMin() {
            }

            @Override
            public void run() {
                // The range from the second prompt is stored as xPlus.
                data.xPlus = calibrator.sampleRange(component);
                if (calibrator.calibrationView != null) {
                    calibrator.calibrationView.arrowDirection = 1;
                }

                if (!component.isDisplayed()) {
                    calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_stick_up_delay));
                } else {
                    calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_accel_y_negative_delay));
                }

                new Handler().postDelayed(new ConfigureRangeYMax(), calibrator.cancelled ? 0 : 2000);
            }

            private class ConfigureRangeYMax implements Runnable {
                ConfigureRangeYMax() {
                }

                @Override
                public void run() {
                    // The range from the third prompt is stored as yMinus.
                    data.yMinus = calibrator.sampleRange(component);
                    if (calibrator.calibrationView != null) {
                        calibrator.calibrationView.arrowDirection = 2;
                    }

                    if (!component.isDisplayed()) {
                        calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_stick_down_delay));
                    } else {
                        calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_accel_y_positive_delay));
                    }

                    new Handler().postDelayed(new RestoreRegistersAndStop(), calibrator.cancelled ? 0 : 2000);
                }

                private class RestoreRegistersAndStop implements Runnable {
                    RestoreRegistersAndStop() {
                    }

                    @Override
                    public void run() {
                        // The range from the fourth prompt completes the four directions that
                        // applySampledBounds combines.
                        data.yPlus = calibrator.sampleRange(component);
                        // This branch ends the pass: the Z ranges are left empty, the arrow is
                        // removed and padded bounds are applied. The else branch covers a
                        // displayed component or a dialog that is no longer showing.
                        if (dialog.isShowing() && !component.isDisplayed()) {
                            data.zMinus = new CalibrationRange();
                            data.zPlus = new CalibrationRange();

                            calibrator.calibrationView.arrowDirection = null;

                            if (calibrator.applySampledBounds(data, false, component, service)) {
                                calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_finished));
                            } else {
                                calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_perform_failed));
                            }

                            // Fields are re-enabled whether or not the bounds passed the ordering
                            // checks, so the user can edit them or start again.
                            calibrator.setFieldsEnabled(true);
                            service.loaded = false;
                        } else {
                            calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_accel_z_positive_delay));
                            // One more prompt and delay before the Z readings are taken.
                            new Handler().postDelayed(new SampleZAndStop(), calibrator.cancelled ? 0 : 2000);
                        }
                    }

                    private class SampleZAndStop implements Runnable {
                        SampleZAndStop() {
                        }

                        @Override
                        public void run() {
                            // Both Z ranges come from two consecutive sampleRange calls at the
                            // same held position.
                            data.zPlus = calibrator.sampleRange(component);
                            data.zMinus = calibrator.sampleRange(component);

                            // If the dialog was dismissed in the meantime, nothing is applied and
                            // the fields stay disabled as they are.
                            if (dialog.isShowing()) {
                                // Unpadded outer bounds. The result picks the finished or the
                                // failed prompt.
                                if (calibrator.applySampledBounds(data, true, component, service)) {
                                    calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_finished));
                                } else {
                                    calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_perform_failed));
                                }
                                calibrator.setFieldsEnabled(true);
                                service.loaded = false;
                            }
                        }
                    }
                }
            }
        }
    }
}
