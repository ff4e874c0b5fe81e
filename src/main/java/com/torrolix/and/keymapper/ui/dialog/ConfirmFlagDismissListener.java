/*
 * Button handler that clears ConfirmFlag.confirmOpen and dismisses without running any callable.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class ConfirmFlagDismissListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        ConfirmFlag.confirmOpen = false;
        dialog.dismiss();
    }
}
