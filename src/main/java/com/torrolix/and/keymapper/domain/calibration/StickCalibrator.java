/*
 * Holds the state of one stick-calibration session: the calibration view, status text, twelve edit
 * fields, a refresh timer and the cancel flag, all shared with the listeners in this package.
 * sampleRange samples raw axis readings, applySampledBounds reduces them to four ordered bounds
 * per axis, and displayCalibrationValues shows them in a −1000..1000 editing scale. Saved bounds
 * live in AppSettings under keyPrefix plus the component name. loadCalibration reads them into
 * auxCode1–8 and applyCalibration pushes them onto the axes. resetCalibration ends the session by
 * releasing every view reference, so fields must be read before it runs.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCalibrationEditor;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.CalibrationRange;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.StickCalibrationData;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.KeyMapperComponentCalibrationImageButton;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.Timer;

public class StickCalibrator {

    static final String logTag = StickCalibrator.class.getSimpleName();
    /**
     * Static, so it is shared by every calibrator; resetCalibration clears it.
     */
    public static boolean calibrating;
    /**
     * Target of updateRectangles and of the sampling arrows; resetCalibration sets it to null,
     * after which clearCalibrationRects checks for null and updateRectangles catches the failure.
     */
    public KeyMapperComponentCalibrationImageButton calibrationView;
    public TextView statusView;
    /**
     * Hold values in the −1000..1000 editing scale; updateRectangles expects min ≤ centre-low ≤
     * centre-high ≤ max on each axis.
     */
    public EditText xMinField;
    public EditText xCenterLowField;
    public EditText xCenterHighField;
    public EditText xMaxField;

    public EditText yMinField;
    public EditText yCenterLowField;
    public EditText yCenterHighField;
    public EditText yMaxField;

    /**
     * Tilt and sensitivity values are written unscaled by displayCalibrationValues.
     */
    public EditText xTiltField;
    public EditText yTiltField;
    public EditText zTiltField;

    public EditText sensitivityField;
    public Timer calibrationTimer;
    /**
     * While false, applySampledBounds rejects bounds that are out of order.
     */
    private boolean relaxedChecks = false;
    /**
     * Raised by the apply and cancel listeners and lowered by the start listener; it ends
     * sampleRange loops and makes the sampling delays zero.
     */
    public boolean cancelled = false;
    /**
     * Settings keys are keyPrefix + component name + a suffix such as .xhM, for example
     * calibration.<name>.xhM.
     */
    String keyPrefix = "calibration.";
    public long sampleDelay = 30;
    /**
     * Editing range of the fields, 2000 units wide and centred on 0; used for scaling in both
     * directions and as the view's extent.
     */
    int maxRaw = 1000;
    int minRaw = -1000;

    /**
     * Applies the calibration bounds held by the component to its stick axes,
     * or clears the axis calibration when any bound is missing.
     *
     * @param input
     */
    public static void applyCalibration(KeyMapperComponent input) {

        if ((input.binding instanceof AxisPair)
                && (AppSettings.isFeatureEnabled("product_tincorekeymapper_stick_calibrate"))) {

            AxisCalibrationEditor xAxis = ((AxisPair) input.binding).first;
            AxisCalibrationEditor yAxis = ((AxisPair) input.binding).second;

            // Slots follow the save order: auxCode1 low limit, auxCode2 low dead zone, auxCode3
            // high dead zone, auxCode4 high limit, with auxCode5..8 the same for Y.
            Integer xhM = input.auxCode4;
            Integer xhm = input.auxCode3;
            Integer xlM = input.auxCode2;
            Integer xlm = input.auxCode1;

            Integer yhM = input.auxCode8;
            Integer yhm = input.auxCode7;
            Integer ylM = input.auxCode6;
            Integer ylm = input.auxCode5;

            // Each axis is decided on its own: a complete X set is applied even when Y is
            // incomplete, and an incomplete axis falls back to recalculate().
            if (xAxis != null) {
                if ((xhM != null) && (xhm != null) && (xlM != null) && (xlm != null)) {
                    xAxis.setHighLimit(xhM.intValue());
                    xAxis.setLowDead(xlM);
                    xAxis.setHighDead(xhm.intValue());
                    xAxis.setLowLimit(xlm);
                } else {
                    xAxis.recalculate();
                }
            }

            if (yAxis != null) {
                if ((yhM != null) && (yhm != null) && (ylM != null) && (ylm != null)) {
                    yAxis.setHighLimit(yhM.intValue());
                    yAxis.setHighDead(yhm.intValue());
                    yAxis.setLowDead(ylM);
                    yAxis.setLowLimit(ylm);
                } else {
                    yAxis.recalculate();
                }
            }
        }
    }

    /**
     * Drops both rectangles and requests a redraw; does nothing once the view reference is null.
     */
    public final void clearCalibrationRects() {
        if (calibrationView != null) {
            calibrationView.rectA = null;
            calibrationView.rectB = null;
            calibrationView.invalidate();
        }
    }

    /**
     * Ends a session: dismisses the dialog, clears service.loaded and the static calibrating flag,
     * releases every view reference and stops the refresh timer. Anything that reads the fields
     * afterwards sees null.
     */
    public final void resetCalibration(KeyMapperService keyMapperService, DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        keyMapperService.loaded = false;

        calibrationView = null;
        statusView = null;

        xMinField = null;
        xCenterLowField = null;
        xCenterHighField = null;
        xMaxField = null;
        yMinField = null;
        yCenterLowField = null;
        yCenterHighField = null;
        yMaxField = null;
        xTiltField = null;
        yTiltField = null;
        zTiltField = null;
        sensitivityField = null;
        calibrating = false;

        // cancel stops future refresh tasks, and purge removes them from the timer's queue before
        // the reference is released.
        if (calibrationTimer != null) {
            calibrationTimer.cancel();
            calibrationTimer.purge();
            calibrationTimer = null;
        }
    }

    /**
     * Collects the X and Y extremes seen over about 2 s (50 readings, 40 ms apart) from the
     * component's AxisPair binding. Readings outside the axis's own min..max are skipped.
     */
    public final CalibrationRange sampleRange(KeyMapperComponent source) {

        CalibrationRange result = new CalibrationRange();
        // Z is not sampled here, so its bounds stay inverted: max −100000 and min 100000.
        result.maxZ = -100000;
        result.minZ = 100000;

        InputSource sourceBinding = source.binding;
        // A binding that is not an AxisPair, or a cancel before the start, returns the range with
        // only Z set.
        if ((sourceBinding instanceof AxisPair) && !cancelled) {

            Axis xAxis = ((AxisPair) sourceBinding).first;
            Axis yAxis = ((AxisPair) sourceBinding).second;

            // Start at the opposite ends so the first in-range sample sets both bounds
            result.maxX = xAxis.getMin();
            result.minX = xAxis.getMax();
            result.maxY = yAxis.getMin();
            result.minY = yAxis.getMax();

            // The loop stops early once cancelled. If no reading falls inside the axis range, min
            // stays above max. Example: for an axis of 0..255 with readings 120, 130 and 125, minX
            // is 120 and maxX is 130.
            for (int sample = 0; sample < 50 && !cancelled; sample++) {

                int rangeX = source.binding.getOffsetX();
                if ((rangeX >= xAxis.getMin()) && (rangeX <= xAxis.getMax())) {
                    result.maxX = Math.max(result.maxX, rangeX);
                    result.minX = Math.min(result.minX, rangeX);
                }

                int rangeY = source.binding.getOffsetY();
                if ((rangeY >= yAxis.getMin()) && (rangeY <= yAxis.getMax())) {
                    result.maxY = Math.max(result.maxY, rangeY);
                    result.minY = Math.min(result.minY, rangeY);
                }

                // An interrupted sleep is ignored, and sampling carries on.
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                }
            }
        }
        return result;
    }

    /**
     * Turns the four sampled directions into four ordered bounds per axis and displays them. For
     * X, the outer bounds come from the left and right holds and the centre band from the up and
     * down holds; Y mirrors this. With safe false, the outer bounds move inward by a padding of 5%
     * of the axis span. Returns false when the bounds are out of order, leaving the fields as they
     * were.
     */
    public final boolean applySampledBounds(StickCalibrationData data, boolean safe, KeyMapperComponent source, KeyMapperService keyMapperService) {

        int xhM = 0;
        int xhm = 0;
        int xlM = 0;
        int xlm = 0;
        int yhM = 0;
        int yhm = 0;
        int ylM = 0;
        int ylm = 0;

        InputSource sourceBinding = source.binding;

        if (sourceBinding instanceof AxisPair) {

            Axis xAxis = ((AxisPair) sourceBinding).first;
            Axis yAxis = ((AxisPair) sourceBinding).second;
            // Integer 5% of the span: an axis of 0..255 gives 255/20 = 12.
            int xPadding = (Math.abs(xAxis.getMax() - xAxis.getMin())) / 20;

            // Ends of the centre band; only the yPlus readings are widened by the padding before
            // they are combined with yMinus.
            int plusXX = Math.min(data.yMinus.minX, data.yPlus.minX - xPadding);
            int plusXY = Math.max(data.yMinus.maxX, data.yPlus.maxX + xPadding);
            // Lowest X seen in either side hold, moved inward by the padding unless safe and
            // clamped at the axis min; shown in xMinField.
            xlM = Math.max(xAxis.getMin(), ((safe) ? 0 : xPadding) + Math.min(Math.min(data.xMinus.minX, data.xMinus.maxX), Math.min(data.xPlus.minX, data.xPlus.maxX)));

            xhm = Math.min(plusXX, plusXY);
            xlm = Math.max(plusXX, plusXY);
            // Highest X seen in either side hold, moved inward by the padding unless safe and
            // clamped at the axis max; shown in xMaxField.
            xhM = Math.min(xAxis.getMax(), (Math.max(Math.max(data.xMinus.minX, data.xMinus.maxX), Math.max(data.xPlus.minX, data.xPlus.maxX))) - ((safe) ? 0 : xPadding));
            // Worked example for an axis of 0..255 with padding 12: left hold 2..5, right
            // 250..253, up 126..130 and down 125..129 give plusXX = min(126, 113) = 113, plusXY =
            // max(130, 141) = 141, low outer max(0, 14) = 14 and high outer min(255, 241) = 241;
            // 14 ≤ 113 ≤ 141 ≤ 241 passes.
            if (!relaxedChecks) {
                if (xlM > xhm) {
                    return false;
                }
                if (xhm > xlm) {
                    return false;
                }
                if (xlm > xhM) {
                    return false;
                }
            }

            // Y
            int yPadding = (Math.abs(yAxis.getMax() - yAxis.getMin())) / 20;
            // Y uses the side holds (xMinus, xPlus) for its centre band and the up and down holds
            // for its outer bounds, with xPlus widened by the padding.
            int plusYX = Math.min(data.xMinus.minY, data.xPlus.minY - yPadding);
            int plusYY = Math.max(data.xMinus.maxY, data.xPlus.maxY + yPadding);
            ylM = Math.max(yAxis.getMin(), ((safe) ? 0 : yPadding) + Math.min(Math.min(data.yMinus.minY, data.yMinus.maxY), Math.min(data.yPlus.minY, data.yPlus.maxY)));

            yhm = Math.min(plusYX, plusYY);
            ylm = Math.max(plusYX, plusYY);
            yhM = Math.min(yAxis.getMax(), (Math.max(Math.max(data.yMinus.minY, data.yMinus.maxY), Math.max(data.yPlus.minY, data.yPlus.maxY))) - ((safe) ? 0 : yPadding));

            // Any failed check returns before scrolling or displaying, so the fields keep their
            // previous contents.
            if (!relaxedChecks) {
                if (ylM > yhm) {
                    return false;
                }
                if (yhm > ylm) {
                    return false;
                }
                if (ylm > yhM) {
                    return false;
                }
            }
        }

        // Scroll so the calibrated component is visible
        keyMapperService.scrollView.scrollTo(0, ((View) source.captionButton.getParent()).getTop());

        // Arguments land in field order min, centre-low, centre-high, max, and tilt and
        // sensitivity are reset to 0. A binding that is not an AxisPair arrives here with all
        // bounds 0; displayCalibrationValues returns without writing, yet true is returned.
        displayCalibrationValues(xlM, xhm, xlm, xhM, ylM, yhm, ylm, yhM, 0, 0, 0, 0, source.binding);
        return true;
    }

    /**
     * Reloads the settings, fills auxCode1..8 from the keys that CalibrationApplyListener saves,
     * then applies them to the axes.
     */
    public final void loadCalibration(KeyMapperComponent input) {

        AppSettings.reload();

        String captionButton = input.name;

        String finalXhM = keyPrefix + captionButton + ".yhM";
        int yhM = AppSettings.getInt(finalXhM, Integer.MIN_VALUE);

        // The .yhM key alone decides whether a saved set exists; any of the other seven that is
        // absent reads as Integer.MIN_VALUE and is still stored as a non-null value.
        if (yhM != Integer.MIN_VALUE) {
            String finalYhM = keyPrefix + captionButton + ".yhm";
            int yhm = AppSettings.getInt(finalYhM, Integer.MIN_VALUE);

            String finalXlM = keyPrefix + captionButton + ".ylM";
            int ylM = AppSettings.getInt(finalXlM, Integer.MIN_VALUE);

            String finalXlm = keyPrefix + captionButton + ".ylm";
            int ylm = AppSettings.getInt(finalXlm, Integer.MIN_VALUE);

            String finalYhM1 = keyPrefix + captionButton + ".xhM";
            int xhM = AppSettings.getInt(finalYhM1, Integer.MIN_VALUE);

            String finalYhm = keyPrefix + captionButton + ".xhm";
            int xhm = AppSettings.getInt(finalYhm, Integer.MIN_VALUE);

            String finalYlM = keyPrefix + captionButton + ".xlM";
            int xlM = AppSettings.getInt(finalYlM, Integer.MIN_VALUE);

            String finalYlm = keyPrefix + captionButton + ".xlm";
            int xlm = AppSettings.getInt(finalYlm, Integer.MIN_VALUE);

            // The mapping mirrors the save: .xlm → auxCode1, .xlM → auxCode2, .xhm → auxCode3,
            // .xhM → auxCode4, and .ylm, .ylM, .yhm, .yhM → auxCode5..8.
            input.auxCode1 = xlm;
            input.auxCode2 = xlM;
            input.auxCode3 = xhm;
            input.auxCode4 = xhM;
            input.auxCode5 = ylm;
            input.auxCode6 = ylM;
            input.auxCode7 = yhm;
            input.auxCode8 = yhM;
        } else {
            // With no saved set, all twelve aux slots are cleared, so applyCalibration falls back
            // to recalculate() on each axis.
            input.auxCode1 = null;
            input.auxCode2 = null;
            input.auxCode3 = null;
            input.auxCode4 = null;

            input.auxCode5 = null;
            input.auxCode6 = null;
            input.auxCode7 = null;
            input.auxCode8 = null;

            input.auxCode9 = null;
            input.auxCode10 = null;
            input.auxCode11 = null;
            input.auxCode12 = null;

            clearCalibrationRects();
        }

        StickCalibrator.applyCalibration(input);
    }

    /**
     * Locks all twelve fields during automatic sampling and unlocks them when it ends or is
     * skipped.
     */
    public final void setFieldsEnabled(boolean enabled) {
        UiUtil.setViewEnabled(xMinField, enabled);
        UiUtil.setViewEnabled(xCenterLowField, enabled);
        UiUtil.setViewEnabled(xCenterHighField, enabled);
        UiUtil.setViewEnabled(xMaxField, enabled);
        UiUtil.setViewEnabled(yMinField, enabled);
        UiUtil.setViewEnabled(yCenterLowField, enabled);
        UiUtil.setViewEnabled(yCenterHighField, enabled);
        UiUtil.setViewEnabled(yMaxField, enabled);

        UiUtil.setViewEnabled(xTiltField, enabled);
        UiUtil.setViewEnabled(yTiltField, enabled);
        UiUtil.setViewEnabled(zTiltField, enabled);
        UiUtil.setViewEnabled(sensitivityField, enabled);
    }

    /**
     * Does nothing after resetCalibration, so sampling steps still queued can run without a
     * dialog.
     */
    public final void showMessage(String message) {
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Reads the bounds back from the fields and draws them: rectA spans the outer min..max bounds
     * and rectB the centre band. When either axis is out of order, it returns true and leaves the
     * current rectangles as they are. Any exception, such as unboxing a null value or using a
     * released view, clears the rectangles and returns false.
     */
    public final boolean updateRectangles() {
        try {
            Integer xhM = UiUtil.getViewValueAsInteger(xMinField);
            Integer xhm = UiUtil.getViewValueAsInteger(xCenterLowField);
            Integer xlM = UiUtil.getViewValueAsInteger(xCenterHighField);
            Integer xlm = UiUtil.getViewValueAsInteger(xMaxField);
            if ((xhM > xhm) || (xhm > xlM) || (xlM > xlm)) {
                return true;
            }
            Integer yhM = UiUtil.getViewValueAsInteger(yMinField);
            Integer yhm = UiUtil.getViewValueAsInteger(yCenterLowField);
            Integer ylM = UiUtil.getViewValueAsInteger(yCenterHighField);
            Integer ylm = UiUtil.getViewValueAsInteger(yMaxField);
            if ((yhM > yhm) || (yhm > ylM) || (ylM > ylm)) {
                return true;
            }
            // The view extent is the editing range: width and height 2000 and centre 0 for
            // −1000..1000.
            calibrationView.rangeWidth = maxRaw - minRaw;
            calibrationView.rangeHeight = maxRaw - minRaw;
            calibrationView.centerX = (maxRaw + minRaw) / 2;
            calibrationView.centerY = (maxRaw + minRaw) / 2;
            calibrationView.rectA = new Rect(xhM, yhM, xlm, ylm);
            calibrationView.rectB = new Rect(xhm, yhm, xlM, ylM);
            calibrationView.invalidate();
        } catch (Exception ex) {
            clearCalibrationRects();
        }
        return false;
    }

    /**
     * Shows raw axis bounds in the editing scale, the inverse of the conversion in
     * CalibrationApplyListener: field = round((raw − middle) × 2000 / axis span). For an axis of
     * 0..255 and raw 14, the middle is 127 and (14 − 127) × 7.843 ≈ −886; converting back gives
     * round(−886 × 0.1275 + 127) = 14.
     */
    public final void displayCalibrationValues(Integer xhM, Integer xhm, Integer xlM, Integer xlm, Integer yhM, Integer yhm, Integer ylM, Integer ylm, Integer xTilt, Integer sensitivity, Integer zTilt, Integer yTilt, InputSource sourceBinding) {
        try {
            if (!(sourceBinding instanceof AxisPair)) {
                return;
            }
            Axis xAxis = ((AxisPair) sourceBinding).first;

            // Scale raw axis values to the minRaw..maxRaw editing range
            int xAxisMin = (xAxis.getMin());
            int xAxisMax = (xAxis.getMax());
            int alr = (xAxisMax + xAxisMin) / 2;
            float xScaleFactor = (float) (maxRaw - minRaw) / (xAxisMax - xAxisMin);

            UiUtil.setViewValueInteger(xMinField, Math.round((xhM - alr) * xScaleFactor));
            UiUtil.setViewValueInteger(xCenterLowField, Math.round((xhm - alr) * xScaleFactor));
            UiUtil.setViewValueInteger(xCenterHighField, Math.round((xlM - alr) * xScaleFactor));
            UiUtil.setViewValueInteger(xMaxField, Math.round((xlm - alr) * xScaleFactor));

            Axis yAxis = ((AxisPair) sourceBinding).second;
            int yAxisMin = (yAxis.getMin());
            int yAxisMax = (yAxis.getMax());
            int yalr = (yAxisMax + yAxisMin) / 2;
            float yScaleFactor = (float) (maxRaw - minRaw) / (yAxisMax - yAxisMin);
            UiUtil.setViewValueInteger(yMinField, Math.round((yhM - yalr) * yScaleFactor));
            UiUtil.setViewValueInteger(yCenterLowField, Math.round((yhm - yalr) * yScaleFactor));
            UiUtil.setViewValueInteger(yCenterHighField, Math.round((ylM - yalr) * yScaleFactor));
            UiUtil.setViewValueInteger(yMaxField, Math.round((ylm - yalr) * yScaleFactor));

            // The last four values are written unscaled; the parameter order is xTilt,
            // sensitivity, zTilt, yTilt, which differs from the field order.
            UiUtil.setViewValueInteger(xTiltField, xTilt);
            UiUtil.setViewValueInteger(yTiltField, yTilt);
            UiUtil.setViewValueInteger(zTiltField, zTilt);
            UiUtil.setViewValueInteger(sensitivityField, sensitivity);

            // Redraws the rectangles from the values just written.
            updateRectangles();
        } catch (Exception ex) {
            // Any failure, such as unboxing a null bound, writes the arguments unscaled, which is
            // how null arguments blank every field, and then clears the rectangles.
            UiUtil.setViewValueInteger(xMinField, xhM);
            UiUtil.setViewValueInteger(xCenterLowField, xhm);
            UiUtil.setViewValueInteger(xCenterHighField, xlM);
            UiUtil.setViewValueInteger(xMaxField, xlm);
            UiUtil.setViewValueInteger(yMinField, yhM);
            UiUtil.setViewValueInteger(yCenterLowField, yhm);
            UiUtil.setViewValueInteger(yCenterHighField, ylM);
            UiUtil.setViewValueInteger(yMaxField, ylm);
            UiUtil.setViewValueInteger(xTiltField, xTilt);
            UiUtil.setViewValueInteger(yTiltField, yTilt);
            UiUtil.setViewValueInteger(zTiltField, zTilt);
            UiUtil.setViewValueInteger(sensitivityField, sensitivity);

            clearCalibrationRects();
        }
    }
}
