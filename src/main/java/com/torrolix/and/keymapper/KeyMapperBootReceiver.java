/*
 * Runs once the device finishes booting. If start-on-boot is enabled, it hands the work to a
 * BootRunnable on a new thread and swallows any failure there, so the prompt check still runs. If
 * the autostart prompt is enabled, it shows a dialog at most once per process and starts a thread
 * that is given that dialog.
 */
package com.torrolix.and.keymapper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrolix.and.keymapper.ui.common.DialogHelper;
import com.torrolix.and.keymapper.util.ColorSettings;

public class KeyMapperBootReceiver extends BroadcastReceiver {
    static final String TAG = KeyMapperBootReceiver.class.getSimpleName();
    /**
     * Static, so it stays set for the life of the process, and later boot broadcasts in the same
     * process skip the dialog.
     */
    static boolean autostartShown;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }

        String tag = TAG;
        try {
            if (ColorSettings.isStartOnBootEnabled(context)) {
                new Thread(new BootRunnable(this, context)).start();
            }
        } catch (Exception ex) {
            String failureTag = TAG;
        }

        if (ColorSettings.isAutostartPromptEnabled(context)) {
            String autostartTag = TAG;
            new StringBuilder("showAutostart ").append(autostartShown);
            if (!autostartShown) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context).setTitle(R.string.setup_autostart_dialog_title);
                builder1.setMessage("Autostart");
                builder1.setOnCancelListener(new CancelListener());
                builder1.setNeutralButton(R.string.general_cancel, new NeutralClickListener());
                builder1.setIcon(R.drawable.logo);
                AlertDialog dialog = builder1.create();
                // Set before the dialog is shown, so a repeat broadcast cannot open a second one.
                autostartShown = true;
                DialogHelper.showAlert(dialog, true);
                new AutostartDialogThread(dialog, context).start();
            }
        }
    }
}
