/*
 * Shows a support prompt that is generic, or, when errorMessageKey is given, shows the string
 * resource of that name in a pulsing line that also opens a support page. The static showing flag
 * is set on the caller's thread, while construction is posted to the main looper. Every exit,
 * whether one of the three buttons, the pulsing line or a back-cancel, goes through onDismiss,
 * which clears the flag and runs the optional callback before any support activity starts.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;

import java.util.concurrent.Callable;

public final class SupportDialog {
  private static boolean showing;

  public static void show(final String errorMessageKey, final Callable<String> callback, final Context context) {
    // Set before posting, so calls that arrive before the dialog is built are ignored as well.
    if (!showing) {
      showing = true;

      new Handler(Looper.getMainLooper()).post(new Runnable() {

        @Override
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setIcon(R.drawable.logo);

          builder.setTitle(R.string.app_name);

          LinearLayout layout = new LinearLayout(context);
          layout.setOrientation(LinearLayout.VERTICAL);
          layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

          TextView tvErrorMessage = null;
          int tvMessage = R.string.dialog_support_message;
          // A non-null key switches the message and adds the pulsing key line; null gives the
          // generic message and a link line.
          if (errorMessageKey != null) {
            tvMessage = R.string.dialog_support_addon_needed;
            tvErrorMessage = new TextView(context);
            tvErrorMessage.setPadding(40, 0, 20, 20);
            tvErrorMessage.setTextSize(20);

            final int FADE_DURATION = 500;
            final float FADE_FROM = 0.1f;
            final float FADE_TO = 0.9f;
            // Alpha swings from 0.1 to 0.9 over 500 ms and back, repeating forever after a 20 ms
            // delay, so one full pulse takes 1 s.
            Animation anim = new AlphaAnimation(FADE_FROM, FADE_TO);
            anim.setDuration(FADE_DURATION);
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            tvErrorMessage.startAnimation(anim);

            // The key must name a string resource in this package; otherwise getIdentifier returns
            // 0 and getString throws.
            tvErrorMessage.setText(context.getResources().getString(context.getResources().getIdentifier(errorMessageKey, "string", context.getPackageName())));
            layout.addView(tvErrorMessage);
          } else {
            TextView editor = new TextView(context);
            editor.setPadding(40, 0, 20, 20);
            editor.setText(Html.fromHtml("<a href=\"mailto:https://forum.example/support\"> Support group forum</a>"));
            layout.addView(editor);
            editor.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://forum.example/support"));
                // Needed because context need not be an Activity, and starting an activity from a
                // non-activity context requires a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
              }
            });
          }
          final ScrollView scrollView = new ScrollView(context);
          scrollView.addView(layout);
          scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          builder.setView(scrollView);

          builder.setMessage(tvMessage).setCancelable(true)
              .setNegativeButton(R.string.general_addon_cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                  // onDismiss runs before dismiss, so the flag is cleared and the callback has run
                  // before the dialog closes.
                  SupportDialog.onDismiss(callback);
                  dialog.dismiss();
                }
              })
              .setNeutralButton(R.string.general_addon_full, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                  SupportDialog.onDismiss(callback);
                  dialog.dismiss();
                  // Passes a fixed code rather than errorMessageKey; the positive button passes
                  // the key, which is null for the generic prompt.
                  KeyMapperService.startSupportActivity("0f", context);
                }
              })
              .setPositiveButton(R.string.general_addon, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                  SupportDialog.onDismiss(callback);
                  dialog.dismiss();
                  KeyMapperService.startSupportActivity(errorMessageKey, context);
                }
              });
          builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              SupportDialog.onDismiss(callback);
            }
          });

          // Created rather than shown through the builder because the key line's click handler
          // needs this dialog instance to dismiss it.
          final AlertDialog dialog = builder.create();

          // tvErrorMessage is non-null exactly when the key is, so this branch never dereferences
          // null.
          if (errorMessageKey != null) {
            tvErrorMessage.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                SupportDialog.onDismiss(callback);
                dialog.dismiss();
                KeyMapperService.startSupportActivity(errorMessageKey, context);
              }
            });
          }
          Dialogs.showDialog(dialog, true);
        }
      });

    }
  }

  /**
   * Clears the guard first, then calls the callback if there is one; its exceptions are ignored
   * and its result is discarded.
   */
  public static void onDismiss(Callable<String> callback) {
    showing = false;

    if (callback != null) {
      try {
        callback.call();
      } catch (Exception e) {
      }
    }
  }
}
