/*
 * Cancel listener for the confirmation: clears ConfirmFlag.confirmOpen so show can open it again,
 * then dismisses.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class ConfirmFlagCancelListener implements DialogInterface.OnCancelListener
{
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        ConfirmFlag.confirmOpen = false;
        dialog.dismiss();
    }
}
