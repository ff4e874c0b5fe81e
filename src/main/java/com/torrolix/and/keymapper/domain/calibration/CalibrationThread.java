/*
 * Runs screen touch calibration on a background thread. It switches the service to a calibration
 * layout sized to the landscape screen, then tries injector mapping settings through
 * ScreenCalibration.runTouchCheck until one puts the test taps in the expected quadrants. The
 * order is fixed: four swap combinations at the screen's own orientation, then the same four at
 * the other orientation. If the forced and full sizes differ, all eight run again with the
 * landscape size as the native size. The first combination that passes sets the reported values
 * and the ParameterUpdater arguments, and the top-left hit counts choose the inset flags.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.keymapper.ui.WallpaperHelper;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;

final class CalibrationThread extends Thread {
    /**
     * Every runTouchCheck call overwrites this object's hit arrays and appends to its log, so
     * values read afterwards come from the most recent attempt.
     */
    final ScreenCalibration calibration;
    /**
     * When true, run waits three seconds before starting and hides the system bars again when it
     * ends.
     */
    final boolean delayStart;
    final Context context;

    CalibrationThread(ScreenCalibration calibration, boolean delayStart, Context context) {
        this.calibration = calibration;
        this.delayStart = delayStart;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            if (delayStart) {
                Thread.sleep(3000);
            }
            Point screenSizeDock = UiUtil.getScreenSize(false, calibration.host.service);
            // Landscape form of the docked size, long side first: 1080x2340 becomes 2340x1080. It
            // sizes the test layout and is the logical screen in every check.
            Point screenSizeForce = new Point(Math.max(screenSizeDock.x, screenSizeDock.y), Math.min(screenSizeDock.x, screenSizeDock.y));

            // The test layout uses the same border and gap ratios that runSampling uses to bin
            // touches. The 250 ms pause comes after the layout change and before any touch is
            // injected.
            calibration.host.service.setCalibrationLayoutForTest(screenSizeForce, calibration.borderRatio, calibration.gapRatio);
            Thread.sleep(250);

            // Passed down as the touch offset to each sendTouch or readTouch call: 10000 for
            // raw-touch injectors, 0 otherwise.
            int style = calibration.injector.isRawTouch() ? 10000 : 0;

            boolean singleTouchResult;
            boolean swapXY = false;
            boolean swapScale = false;
            boolean swapOrientation = false;

            // A forced size takes precedence over the native full-screen dimensions as the native
            // size for the first eight checks.
            Point screenSizeFull = UiUtil.getForcedScreenSize();
            if (screenSizeFull == null) {
                screenSizeFull = UiUtil.getFullScreenNativeDimensions(false, context);
            }
            // Orientation matching the screen's aspect, and the other one
            int orientation = screenSizeFull.x > screenSizeFull.y ? 2 : 1;
            // A 2340x1080 full size gives orientation 2 and alternate 1; a portrait or square size
            // gives 1 and 2.
            int alternateOrientation = screenSizeFull.x > screenSizeFull.y ? 1 : 2;

            new StringBuilder("touch test  ").append(calibration.injector.getId()).append(",  size=").append(screenSizeForce).append("/").append(screenSizeFull).append(", r ").append(UiUtil.getRotation2(calibration.host.service)).append(", o ").append(orientation);
            // The assignments inside the arguments leave swapXY and swapScale holding the
            // combination last tried, so once a check passes they name the passing one. The order
            // is neither, swapXY only, swapScale only, then both, and each check runs only if all
            // earlier ones failed.
            singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = false, swapScale = false, screenSizeForce, screenSizeFull, style, orientation, context);
            if (!singleTouchResult) {
                singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = true, swapScale = false, screenSizeForce, screenSizeFull, style, orientation, context);
            }
            if (!singleTouchResult) {
                singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = false, swapScale = true, screenSizeForce, screenSizeFull, style, orientation, context);
            }
            if (!singleTouchResult) {
                singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = true, swapScale = true, screenSizeForce, screenSizeFull, style, orientation, context);
            }
            //alternate orientation...
            if (!singleTouchResult) {
                singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = false, swapScale = false, screenSizeForce, screenSizeFull, style, alternateOrientation, context);
                if (!singleTouchResult) {
                    singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = true, swapScale = false, screenSizeForce, screenSizeFull, style, alternateOrientation, context);
                }
                if (!singleTouchResult) {
                    singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = false, swapScale = true, screenSizeForce, screenSizeFull, style, alternateOrientation, context);
                }
                if (!singleTouchResult) {
                    singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = true, swapScale = true, screenSizeForce, screenSizeFull, style, alternateOrientation, context);
                }
                // True only when a check at the alternate orientation passed; only then is the
                // alternate value reported instead of 0.
                swapOrientation = singleTouchResult;
            }

            boolean compatibilityMode = false;
            // The fallback uses the landscape size as both the logical and the native size. It is
            // skipped when the two sizes are equal, because it would only repeat the checks just
            // run.
            if (!singleTouchResult && !screenSizeForce.equals(screenSizeFull)) {
                //Single Touch without proper XY scaling
                new StringBuilder("touch test  ").append(calibration.injector.getId()).append(",  size=").append(screenSizeFull).append(", r ").append(UiUtil.getRotation2(calibration.host.service)).append(", o ").append(orientation);
                singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = false, swapScale = false, screenSizeForce, screenSizeForce, style, orientation, context);
                if (!singleTouchResult) {
                    singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = true, swapScale = false, screenSizeForce, screenSizeForce, style, orientation, context);
                }
                if (!singleTouchResult) {
                    singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = false, swapScale = true, screenSizeForce, screenSizeForce, style, orientation, context);
                }
                if (!singleTouchResult) {
                    singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = true, swapScale = true, screenSizeForce, screenSizeForce, style, orientation, context);
                }
                //alternate orientation...
                if (!singleTouchResult) {
                    singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = false, swapScale = false, screenSizeForce, screenSizeForce, style, alternateOrientation, context);
                    if (!singleTouchResult) {
                        singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = true, swapScale = false, screenSizeForce, screenSizeForce, style, alternateOrientation, context);
                    }
                    if (!singleTouchResult) {
                        singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = false, swapScale = true, screenSizeForce, screenSizeForce, style, alternateOrientation, context);
                    }
                    if (!singleTouchResult) {
                        singleTouchResult = ScreenCalibration.runTouchCheck(calibration, swapXY = true, swapScale = true, screenSizeForce, screenSizeForce, style, alternateOrientation, context);
                    }
                    if (singleTouchResult) {
                        swapOrientation = true;
                    }
                }
                // Marks that success came only from the fallback, so the updater gets the
                // landscape size instead of the full size.
                compatibilityMode = singleTouchResult;
            }

            boolean insetx = false;
            boolean insety = false;

            //Choose insets
            if (singleTouchResult) {
                // The first positive bin of the top-left corner's hits decides the insets. Bin 0
                // (left, upper) sets neither flag, bin 1 (left, lower) sets insety, bin 2 (right,
                // upper) sets insetx and bin 3 sets both.
                if (calibration.topLeftHits[0] > 0) {
                    insetx = false;
                    insety = false;
                } else if (calibration.topLeftHits[1] > 0) {
                    insetx = false;
                    insety = true;
                } else if (calibration.topLeftHits[2] > 0) {
                    insetx = true;
                    insety = false;
                } else if (calibration.topLeftHits[3] > 0) {
                    insetx = true;
                    insety = true;
                }
            }

            final StringBuilder message = new StringBuilder();
            message.append("swXY= ").append(swapXY).append(", ").append(" swSc= ").append(swapScale).append(", ").append(" inX=").append(insetx).append(", ").append(" inY=").append(insety).append(", ").append(" nOr(").append(swapOrientation).append(")=").append(alternateOrientation);

            // When nothing passed, only the accumulated log is shown and no parameters are posted.
            if (!singleTouchResult) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        Dialogs.showMessage("TKM Screen calibration" + "\n" + calibration.log + "\n\n inconclusive. Is touch working? " + "\nCheck the wiki for manual configuration.", calibration.host.service);
                    }
                });
            } else {
                // Each insert goes to the front, so the final text reads title, log, Completed,
                // then the summary.
                message.insert(0, "\n\nCompleted\n");
                message.insert(0, calibration.log);
                message.insert(0, "TKM Screen calibration" + "\n");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        Dialogs.showMessage(message.toString(), calibration.host.service);
                    }
                });

                // This is posted to the main looper after the dialog, so it runs after the
                // dialog's runnable. The orientation argument is 0 unless swapOrientation is set.
                new Handler(Looper.getMainLooper()).post(new ParameterUpdater(calibration.host, insetx, insety, swapXY, swapScale, swapOrientation ? alternateOrientation : 0, compatibilityMode ? screenSizeForce : screenSizeFull, compatibilityMode));
            }
        } catch (Exception ex) {
            // Calibration aborted; the finally block restores the service views
        } finally {
            // Runs whether calibration passed, failed or threw, such as on an interrupted sleep.
            calibration.host.service.showAndRefresh();
            if (delayStart) {
                WallpaperHelper.setSystemBarHidden(true);
            }
        }
    }

}
