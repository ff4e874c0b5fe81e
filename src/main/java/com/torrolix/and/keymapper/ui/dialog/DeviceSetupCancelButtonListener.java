/*
 * Cancel button handler for the device setup dialog: dismisses it and clears the guard so it can
 * reopen.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class DeviceSetupCancelButtonListener implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        DeviceSetupDialog.shown = false;
    }

}
