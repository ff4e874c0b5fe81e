/*
 * Empty click handler; AlertDialog closes itself after the button press and leaves
 * ConfirmDialog.showing as it was.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

public final class ConfirmDialogCancelButtonListener implements DialogInterface.OnClickListener {

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
