/*
 * Clears DialogFlags.dialogOpen when the contact dialog is cancelled; the dialog closes by itself.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class DialogFlagsCancelListener implements DialogInterface.OnCancelListener
{
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        DialogFlags.dialogOpen = false;
    }

}
