/*
 * Cancel button handler for the exit confirmation, holding the cancel callable passed to
 * DialogGuard.show. Whatever the callable does, the finally block dismisses the dialog, and any
 * exception it throws is dropped without logging.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

import java.util.concurrent.Callable;

/**
 * Same as DialogGuardAcceptListener: the guard is cleared only when call() returns normally.
 */
public final class DialogGuardCancelButtonListener implements DialogInterface.OnClickListener {

    final Callable		callable;

    public DialogGuardCancelButtonListener( Callable callable ) {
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
