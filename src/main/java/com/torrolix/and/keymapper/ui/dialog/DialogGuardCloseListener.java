/*
 * Button handler that closes a guarded dialog with no further action, clearing DialogGuard.shown
 * and dismissing.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class DialogGuardCloseListener implements DialogInterface.OnClickListener {

    public final void onClick(final DialogInterface dialog, int which) {
        DialogGuard.shown = false;
        dialog.dismiss();
    }
}
