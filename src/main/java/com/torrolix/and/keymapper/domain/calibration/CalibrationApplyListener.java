/*
 * Handles the apply click of the calibration dialog. When the stick-calibrate feature is enabled,
 * it converts the eight edited bounds from the −1000..1000 editing scale back to raw axis units
 * and stores them in the component's auxCode1–8. It then saves them to AppSettings under keyPrefix
 * plus the component name and pushes them onto the axes. Setting the cancel flag first stops any
 * sampling loop and makes later sampling steps run without delay. Every branch ends with
 * resetCalibration, which dismisses the dialog and nulls the fields, so all field reads must come
 * before it.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.content.DialogInterface;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.keymapper.ui.dialog.SupportDialog;

public final class CalibrationApplyListener implements DialogInterface.OnClickListener {
    /**
     * Session state shared with the other listeners; onClick reads its fields, editing range and
     * key prefix, then ends the session through it.
     */
    final StickCalibrator calibrator;
    /**
     * Component whose AxisPair binding supplies the axis limits and whose auxCode1–8 receive the
     * converted bounds.
     */
    final KeyMapperComponent component;
    final KeyMapperService service;

    public CalibrationApplyListener(StickCalibrator calibrator, KeyMapperService keyMapperService, KeyMapperComponent component) {
        this.calibrator = calibrator;
        this.service = keyMapperService;
        this.component = component;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        // Set before anything else so a sampleRange loop that is still running stops at its next
        // check, and any pending sampling step is posted with zero delay.
        this.calibrator.cancelled = true;
        Integer xHM;
        Integer xhm;
        Integer xlM;
        Integer xlm;
        Integer yHM;
        Integer yhm;
        Integer ylM;
        Integer ylm;
        // With the feature off, nothing is converted or saved; a support dialog is shown instead,
        // and the session is still reset below.
        if (!AppSettings.isFeatureEnabled("product_tincorekeymapper_stick_calibrate")) {
            SupportDialog.show("product_tincorekeymapper_stick_calibrate", null, this.service);
        } else {
            try {
                // Convert the edited values back to raw axis units
                Axis xAxis = ((AxisPair) this.component.binding).first;
                int xminR = xAxis.getMin();
                int xmaxR = xAxis.getMax();
                int xMiddle = (xmaxR + xminR) / 2;
                // Raw units per editing unit. For an axis of 0..255 with the −1000..1000 editing
                // range, the factor is 255/2000 = 0.1275 and the middle is 127, so a field value
                // of 1000 becomes round(127.5 + 127) = 255 and −1000 becomes round(−0.5) = 0.
                float xScaleFactor = (float) (xmaxR - xminR) / (this.calibrator.maxRaw - this.calibrator.minRaw);

                // Fields map in the order min, centre-low, centre-high, max to auxCode1..4; a null
                // field value is unboxed here and throws NullPointerException into the catch
                // below.
                this.component.auxCode1 = Math.round(UiUtil.getViewValueAsInteger(this.calibrator.xMinField) * xScaleFactor + xMiddle);
                this.component.auxCode2 = Math.round(UiUtil.getViewValueAsInteger(this.calibrator.xCenterLowField) * xScaleFactor + xMiddle);
                this.component.auxCode3 = Math.round(UiUtil.getViewValueAsInteger(this.calibrator.xCenterHighField) * xScaleFactor + xMiddle);
                this.component.auxCode4 = Math.round(UiUtil.getViewValueAsInteger(this.calibrator.xMaxField) * xScaleFactor + xMiddle);

                Axis yAxis = ((AxisPair) this.component.binding).second;
                int yminR = yAxis.getMin();
                int ymaxR = yAxis.getMax();
                int yMiddle = (ymaxR + yminR) / 2;
                float yScaleFactor = (float) (ymaxR - yminR) / (this.calibrator.maxRaw - this.calibrator.minRaw);

                // Y bounds go to auxCode5..8 in the same field order as X.
                this.component.auxCode5 = Math.round(UiUtil.getViewValueAsInteger(this.calibrator.yMinField) * yScaleFactor + yMiddle);
                this.component.auxCode6 = Math.round(UiUtil.getViewValueAsInteger(this.calibrator.yCenterLowField) * yScaleFactor + yMiddle);
                this.component.auxCode7 = Math.round(UiUtil.getViewValueAsInteger(this.calibrator.yCenterHighField) * yScaleFactor + yMiddle);
                this.component.auxCode8 = Math.round(UiUtil.getViewValueAsInteger(this.calibrator.yMaxField) * yScaleFactor + yMiddle);

                KeyMapperComponent input = this.component;
                if ((input.binding instanceof AxisPair) && (AppSettings.isFeatureEnabled("product_tincorekeymapper_stick_calibrate"))) {

                    // Key suffixes match what loadCalibration reads back: auxCode4 → .xhM,
                    // auxCode3 → .xhm, auxCode2 → .xlM, auxCode1 → .xlm, and auxCode8..5 likewise
                    // for the .y keys.
                    xHM = input.auxCode4;
                    xhm = input.auxCode3;
                    xlM = input.auxCode2;
                    xlm = input.auxCode1;
                    yHM = input.auxCode8;
                    yhm = input.auxCode7;
                    ylM = input.auxCode6;
                    ylm = input.auxCode5;

                    String captionButton = this.component.name;

                    // When all eight are present, each is saved as its own int setting; otherwise
                    // all eight keys for this component are removed, so this call leaves no
                    // partial set behind.
                    if ((yHM != null) && (yhm != null) && (ylM != null) && (ylm != null) && (xHM != null) && (xhm != null) && (xlM != null) && (xlm != null)) {

                        AppSettings.setInt(this.calibrator.keyPrefix + captionButton + ".xhM", xHM.intValue());
                        AppSettings.setInt(this.calibrator.keyPrefix + captionButton + ".xhm", xhm.intValue());
                        AppSettings.setInt(this.calibrator.keyPrefix + captionButton + ".xlM", xlM.intValue());
                        AppSettings.setInt(this.calibrator.keyPrefix + captionButton + ".xlm", xlm.intValue());

                        AppSettings.setInt(this.calibrator.keyPrefix + captionButton + ".yhM", yHM.intValue());
                        AppSettings.setInt(this.calibrator.keyPrefix + captionButton + ".yhm", yhm.intValue());
                        AppSettings.setInt(this.calibrator.keyPrefix + captionButton + ".ylM", ylM.intValue());
                        AppSettings.setInt(this.calibrator.keyPrefix + captionButton + ".ylm", ylm.intValue());

                    } else {
                        AppSettings.removeSetting(this.calibrator.keyPrefix + captionButton + ".xhM");
                        AppSettings.removeSetting(this.calibrator.keyPrefix + captionButton + ".xhm");
                        AppSettings.removeSetting(this.calibrator.keyPrefix + captionButton + ".xlM");
                        AppSettings.removeSetting(this.calibrator.keyPrefix + captionButton + ".xlm");

                        AppSettings.removeSetting(this.calibrator.keyPrefix + captionButton + ".yhM");
                        AppSettings.removeSetting(this.calibrator.keyPrefix + captionButton + ".yhm");
                        AppSettings.removeSetting(this.calibrator.keyPrefix + captionButton + ".ylM");
                        AppSettings.removeSetting(this.calibrator.keyPrefix + captionButton + ".ylm");
                    }
                }

                // Pushes the auxCode values just written onto the two axes, setting their limits
                // and dead zones.
                StickCalibrator.applyCalibration(this.component);

            } catch (NullPointerException ex) {
                // Missing field values or axes: the stored calibration is left unchanged
                String tag = StickCalibrator.logTag;
            }
        }

        // Runs after every branch, including the caught exception; it dismisses the dialog, clears
        // service.loaded, nulls all fields and stops the refresh timer.
        this.calibrator.resetCalibration(this.service, dialogInterface);
    }
}
