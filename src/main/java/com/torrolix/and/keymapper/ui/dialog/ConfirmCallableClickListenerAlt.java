/*
 * Used by ConfirmFlag for the Cancel button: runs the cancel Callable, clears
 * ConfirmFlag.confirmOpen if it returns normally, and always dismisses.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

import java.util.concurrent.Callable;

public final class ConfirmCallableClickListenerAlt implements DialogInterface.OnClickListener
{
    final Callable callable;

    public ConfirmCallableClickListenerAlt(Callable callable)
    {
        this.callable = callable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        try
        {
            callable.call();

            // Skipped when call() throws, so the confirmation stays marked open.
            ConfirmFlag.confirmOpen = false;
        }
        catch (final Exception e)
        {
            // Errors of the action are ignored
            String tag = Dialogs.TAG;
        }
        finally
        {
            dialogInterface.dismiss();
        }
    }
}
