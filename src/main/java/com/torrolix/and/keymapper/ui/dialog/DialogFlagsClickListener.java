/*
 * Clears DialogFlags.dialogOpen on a button press; in DialogFlags only Cancel keeps it, since Send
 * and Forum are replaced after show.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class DialogFlagsClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        DialogFlags.dialogOpen = false;
    }
}
