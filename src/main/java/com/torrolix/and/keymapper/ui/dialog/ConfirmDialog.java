/*
 * Shows a shutdown confirmation AlertDialog built from resources, with each button's listener in
 * its own class, and publishes a static showing flag that the accept listener clears.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.torrolix.and.keymapper.R;

import java.util.concurrent.Callable;

public final class ConfirmDialog {
  /**
   * Public and static, so it is read and written across classes; show sets it to true on every
   * call without checking its prior value.
   */
  public static boolean showing;

  /**
   * The shutdown confirmation: Accept runs accept (KeyMapperService.confirmShutdown), Cancel only
   * closes. Only Accept clears showing.
   */
  public static void show(Callable accept, Context context) {
    showing = true;
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setIcon(R.drawable.logo);
    builder.setTitle(R.string.app_name);
    builder.setMessage(R.string.setup_action_shutdown);
    builder.setPositiveButton(R.string.general_accept, new ConfirmDialogAcceptListener(accept));
    builder.setNegativeButton(R.string.general_cancel, new ConfirmDialogCancelButtonListener());
    Dialogs.showBuilder(builder, true);
  }
}
