/*
 * Click listener that dismisses the dialog on any button, ignoring which one.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class BluetoothDialogDismissListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }
}
