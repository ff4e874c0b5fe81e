/*
 * Shows the shutdown confirmation one at a time, guarded by the public static confirmOpen flag.
 * Accept and Cancel run their callables through the two Callable listeners, which clear the flag,
 * and a back-key cancel clears it through ConfirmFlagCancelListener.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.torrolix.and.keymapper.R;

import java.util.concurrent.Callable;

public final class ConfirmFlag
{
    /**
     * Set only in show; ConfirmCallableClickListener, ConfirmCallableClickListenerAlt,
     * ConfirmFlagCancelListener and ConfirmFlagDismissListener clear it.
     */
    public static boolean confirmOpen = false;

    /**
     * The finish confirmation (BACK key): Accept runs accept, Cancel runs cancel. Ignored while
     * one is open.
     */
    public static void show(Callable accept, Callable cancel, Context context)
    {
        if (!confirmOpen)
        {
            confirmOpen = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.logo);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.setup_action_shutdown);
            builder.setPositiveButton(R.string.general_accept, new ConfirmCallableClickListener(accept));
            builder.setNegativeButton(R.string.general_cancel, new ConfirmCallableClickListenerAlt(cancel));
            builder.setOnCancelListener(new ConfirmFlagCancelListener());
            Dialogs.showBuilder(builder, true);
        }
    }
}
