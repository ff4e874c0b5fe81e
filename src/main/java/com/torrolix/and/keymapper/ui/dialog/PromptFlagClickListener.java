/*
 * Dialog button handler that only clears PromptFlag.promptOpen, whichever button was pressed.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class PromptFlagClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        PromptFlag.promptOpen = false;
    }
}
