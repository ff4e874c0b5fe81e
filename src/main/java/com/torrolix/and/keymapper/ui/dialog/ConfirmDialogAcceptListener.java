/*
 * Accept-button handler for ConfirmDialog that runs its stored Callable.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

import java.util.concurrent.Callable;

public final class ConfirmDialogAcceptListener implements DialogInterface.OnClickListener {
  final Callable accept;

  public ConfirmDialogAcceptListener(Callable callable) {
    accept = callable;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int id) {
    try {
      // Cleared before calling accept, so it is reset even when accept throws; the exception is
      // swallowed and finally still dismisses.
      ConfirmDialog.showing = false;
      accept.call();
    } catch (Exception e) {
      String tag = Dialogs.TAG;
    } finally {
      dialog.dismiss();
    }
  }
}
