/*
 * Shows a non-cancelable notice that root was not found, whose single button runs the supplied
 * Callable. The static showing flag keeps a second copy from opening while one is up.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.torrolix.and.keymapper.R;

import java.util.concurrent.Callable;

public final class RootNotFoundDialog {
  static boolean showing;

  public static void show(final Callable<String> callable, final Context context) {
    if (!showing) {
      showing = true;
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setIcon(R.drawable.logo);

      builder.setTitle(R.string.app_name);
      // With setCancelable(false) the button is the only way out; it uses the negative slot with
      // the accept label.
      builder.setMessage(R.string.dialog_root_not_found_message).setCancelable(false).setNegativeButton(R.string.general_accept, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
          try {
            callable.call();
          } catch (Exception e) {
            String tag = Dialogs.TAG;
            Log.e(tag, "Accept action failed", e);
          } finally {
            // Placed in finally so the flag clears and the dialog closes even when callable
            // throws, after the error is logged.
            showing = false;
            dialog.dismiss();
          }
        }
      });
      Dialogs.showBuilder(builder, true);
    }
  }
}
