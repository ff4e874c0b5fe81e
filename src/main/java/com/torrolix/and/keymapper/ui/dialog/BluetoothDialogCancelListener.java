/*
 * Cancel listener that only dismisses the dialog it receives.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class BluetoothDialogCancelListener implements DialogInterface.OnCancelListener
{
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        dialog.dismiss();
    }
}
