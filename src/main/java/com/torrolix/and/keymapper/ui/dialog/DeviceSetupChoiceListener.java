/*
 * Persists each device setup checkbox as soon as it is toggled, mapping the item index to a
 * settings key.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

import com.torrolix.and.keymapper.support.AppSettings;

public final class DeviceSetupChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final void onClick(DialogInterface dialoginterface, int i, boolean flag) {
        // Indexes 0 to 7 must follow the items array order in DeviceSetupDialog.show; for example,
        // index 3, "Multitouch", writes setup_multitouch_device_enable. Any other index is
        // ignored, so an added item would change nothing in settings until a case is added here.
        switch (i) {
            case 0:
                AppSettings.setBoolean("setup_input_device_enable", flag);
                return;

            case 1:
                AppSettings.setBoolean("setup_usb_device_enable", flag);
                return;

            case 2:
                AppSettings.setBoolean("setup_bluetooth_device_enable", flag);
                return;

            case 3:
                AppSettings.setBoolean("setup_multitouch_device_enable", flag);
                return;

            case 4:
                AppSettings.setBoolean("setup_sensor_device_enable", flag);
                return;

            case 5:
                AppSettings.setBoolean("setup_image_device_enable", flag);
                return;

            case 6:
                AppSettings.setBoolean("setup_net_device_enable", flag);
                return;

            case 7:
                AppSettings.setBoolean("setup_key_sequencer", flag);
                return;
        }
    }


}
