/*
 * Dialog button handler that runs a Callable, then clears ConfirmFlag.confirmOpen and always
 * dismisses the dialog.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

import java.util.concurrent.Callable;

public final class ConfirmCallableClickListener implements DialogInterface.OnClickListener
{
    final Callable callable;

    public ConfirmCallableClickListener(Callable callable)
    {
        this.callable = callable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        try
        {
            callable.call();
            // Reached only if call() returns normally; if it throws, the flag stays set, but the
            // finally block still dismisses.
            ConfirmFlag.confirmOpen = false;
        }
        catch (final Exception e)
        {
            // Errors of the action are ignored
            String tag = Dialogs.TAG;
        }
        finally
        {
            dialog.dismiss();
        }
    }
}
