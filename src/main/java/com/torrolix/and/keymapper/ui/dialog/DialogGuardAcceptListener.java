/*
 * Accept handler for the exit confirmation. It runs the given callable and clears the DialogGuard
 * flag only if the callable returns normally. Any exception is swallowed, and the dialog is always
 * dismissed.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

import java.util.concurrent.Callable;

public final class DialogGuardAcceptListener implements DialogInterface.OnClickListener {

    final Callable		callable;

    public DialogGuardAcceptListener( Callable callable ) {
        this.callable = callable;
    }

    public final void onClick(final DialogInterface dialog, int which) {
        try {
            callable.call();
            DialogGuard.shown = false;
        } catch (Exception e) {
            // ignored
        } finally {
            dialog.dismiss();
        }
    }
}
