/*
 * On a click, first clears the engine's indexes through EngineController and then asks the
 * discovery manager to sync its settings, in that order.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.view.View;

import com.torrolix.and.keymapper.EngineController;

public final class ApplyClickListener implements View.OnClickListener {
    private final DeviceDiscoveryManager manager;

    public ApplyClickListener(final DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(final View v) {
        EngineController.resetIndexes();
        manager.syncSettings();
    }
}
