/*
 * Handles the boot-completed broadcast in two independent steps. When the setup_flag_started
 * setting holds any value, it resets the display resolution on a background task. When boot
 * autostart is enabled, it shows a cancellable dialog that counts down five seconds and then opens
 * the app's own launcher activity. The static dialogShown flag is shared by the dialog's cancel
 * and button listeners and the countdown timer: the listeners clear it, and the timer reads it on
 * each tick and at the end to decide whether to launch.
 */
package com.torrolix.and.keymapper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.DisplayResolution;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;

public class KeyMapperBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = KeyMapperBroadcastReceiver.class.getSimpleName();

    /**
     * Raised just before the autostart dialog is shown and cleared by its cancel or neutral
     * button. While it is true, a later boot broadcast does not stack a second dialog. Being
     * static, it lasts as long as the process.
     */
    static boolean dialogShown;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only boot completion triggers any work; other actions fall through with nothing done.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                // The reset runs off the main thread. Exceptions thrown while reading the setting
                // or starting the task are swallowed, so the autostart step below still runs.
                if (AppSettings.getString("setup_flag_started", null) != null) {
                    new AsyncTask<Void, String, Boolean>() {
                        @Override
                        protected Boolean doInBackground(final Void... args) {
                            DisplayResolution.resetResolution(context);

                            return true;
                        }
                    }.execute();

                }
            } catch (Exception e) {
            }

            // Autostart stays off unless the setting was saved as true.
            if (AppSettings.getBoolean("setup_on_boot_autostart", false)) {
                if (!dialogShown) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context)
                            .setTitle(R.string.setup_autostart_dialog_title);
                    builder1.setMessage("Autostart");
                    builder1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogShown = false;
                        }
                    });
                    builder1.setNeutralButton(R.string.general_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialogShown = false;
                                }
                            }
                    );
                    builder1.setIcon(R.drawable.logo);
                    final AlertDialog dialog = builder1.create();
                    // The flag is raised before showing, so the first tick already rewrites the
                    // message.
                    dialogShown = true;
                    Dialogs.showDialog(dialog, true);
                    // A five-second countdown with a tick every second. Integer division
                    // truncates, so 4,700 ms left shows "Autostarting in 4".
                    new CountDownTimer(5000L, 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Once the dialog is cancelled or closed, the message is left as it
                            // was.
                            if (dialogShown) {
                                dialog.setMessage("Cancel or close to abort.\n Autostarting in " + millisUntilFinished / 1000);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Launch unless the dialog was cancelled or closed
                            boolean autostart = dialogShown || dialog.isShowing();
                            // The dialog is dismissed whether or not the launch goes ahead. The
                            // decision is captured first because dismissing makes isShowing false.
                            dialog.dismiss();

                            if (autostart) {
                                // The launch runs on a background task, and its result is not
                                // used.
                                new AsyncTask<Void, String, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(final Void... args) {
                                        return launchMapper();
                                    }

                                    @Override
                                    protected void onPostExecute(final Boolean result) {

                                    }

                                    private Boolean launchMapper() {
                                        try {
                                            // getLaunchIntentForPackage can return null. Then
                                            // addCategory throws, and the catch below logs it
                                            // instead of crashing the receiver.
                                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
                                                    context.getPackageName()
                                            );
                                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                                            context.startActivity(launchIntent);
                                        } catch (Exception e) {
                                            Log.e(logTag, "Cannot launch mapper", e);
                                        }
                                        // Reports true even after a logged failure.
                                        return true;
                                    }
                                }.execute();
                            }
                        }
                    }
                            .start();
                }
            }
        }
    }
}
