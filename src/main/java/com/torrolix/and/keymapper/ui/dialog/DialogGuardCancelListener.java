/*
 * Clears the exit confirmation guard and dismisses the dialog when it is cancelled without
 * pressing a button.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class DialogGuardCancelListener implements DialogInterface.OnCancelListener {

    public final void onCancel(final DialogInterface dialog) {
        DialogGuard.shown = false;
        dialog.dismiss();
    }
}
