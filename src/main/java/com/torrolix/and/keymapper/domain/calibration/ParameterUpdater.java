/*
 * Runnable that writes a batch of touch-output calibration parameters to AppSettings and mirrors
 * each one into the matching control held by the discovery manager. It ends with a UI refresh. The
 * four axis options are stored under keys suffixed with the touch device's label, so each touch
 * device keeps its own values. Natural orientation and the forced screen size use fixed keys that
 * all devices share. Each value is saved before its widget is updated, and the constructor's
 * arguments are copied into final fields so the run uses the values fixed when the task was built.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.graphics.Point;

import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.UiUtil;

final class ParameterUpdater implements Runnable {
    private final DeviceDiscoveryManager manager;
    private final boolean invertX;
    private final boolean invertY;
    private final boolean swapXy;
    private final boolean swapScale;
    private final int naturalOrientation;
    private final Point forcedSize;
    private final boolean forceEnable;

    ParameterUpdater(final DeviceDiscoveryManager manager, final boolean invertX, final boolean invertY, final boolean swapXy, final boolean swapScale, final int naturalOrientation, final Point forcedSize, final boolean forceEnable) {
        this.manager = manager;
        this.invertX = invertX;
        this.invertY = invertY;
        this.swapXy = swapXy;
        this.swapScale = swapScale;
        this.naturalOrientation = naturalOrientation;
        this.forcedSize = forcedSize;
        this.forceEnable = forceEnable;
    }

    @Override
    public final void run() {
        final String tag = DeviceDiscoveryManager.TAG;
        new StringBuilder("setParameters (").append(invertX).append(",").append(invertY).append(",").append(swapXy).append(")");

        // The key suffix comes from touchDevice.getLabel(). With a label of "pad", invertX is
        // stored under setup_out_invert_x_pad.
        AppSettings.setBoolean("setup_out_invert_x_" + manager.touchDevice.getLabel(), invertX);
        manager.outInvertXCheck.setChecked(invertX);

        AppSettings.setBoolean("setup_out_invert_y_" + manager.touchDevice.getLabel(), invertY);
        manager.outInvertYCheck.setChecked(invertY);

        AppSettings.setBoolean("setup_out_swap_xy_" + manager.touchDevice.getLabel(), swapXy);
        manager.outSwapXyCheck.setChecked(swapXy);

        AppSettings.setBoolean("setup_out_swap_scale_" + manager.touchDevice.getLabel(), swapScale);
        manager.outSwapScaleCheck.setChecked(swapScale);

        AppSettings.setInt("setup_device_natural_orientation", naturalOrientation);
        // naturalOrientation is used directly as the spinner's item position.
        manager.service.deviceNaturalOrientationSpinner.setSelection(naturalOrientation);

        // forcedSize must not be null. Its x and y are stored as two separate settings and are
        // also written into the two axis labels below.
        AppSettings.setInt("setup_screen_device_force_dimension_x", forcedSize.x);
        AppSettings.setInt("setup_screen_device_force_dimension_y", forcedSize.y);
        AppSettings.setBoolean("setup_screen_device_force_dimension_enable", forceEnable);

        manager.mergeCheck.setChecked(forceEnable);

        UiUtil.setViewValueInteger(manager.axisLabelX, forcedSize.x);
        UiUtil.setViewValueInteger(manager.axisLabelY, forcedSize.y);

        // Called once, after every setting and widget above has been updated.
        UiUtil.refresh();
    }
}
