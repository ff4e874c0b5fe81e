/*
 * Runs when the device setup dialog is cancelled rather than answered by a button; it dismisses
 * the dialog and clears its guard.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class DeviceSetupCancelListener implements DialogInterface.OnCancelListener {

    public final void onCancel(DialogInterface dialoginterface) {
        dialoginterface.dismiss();
        DeviceSetupDialog.shown = false;
    }
}
