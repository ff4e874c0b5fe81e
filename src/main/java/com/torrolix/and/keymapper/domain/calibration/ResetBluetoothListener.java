/*
 * On a click, clears the stored Bluetooth devices from AppSettings and shows a toast telling the
 * user to run discovery again if needed. It does not start discovery itself.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.view.View;

import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

public final class ResetBluetoothListener implements View.OnClickListener {
    private final DeviceDiscoveryManager manager;

    public ResetBluetoothListener(final DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(final View v) {
        AppSettings.clearBluetoothDevices();
        Toasts.showToastMessage("BT Managers resetted. Try to Discover again if needed.");
    }
}
