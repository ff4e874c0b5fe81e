/*
 * Shows a power menu of four actions (shutdown, reboot, recovery and bootloader), each run as a
 * root shell command. Before showing, locked records either the caller's nolock request or the
 * result of Dialogs.restartService. A cancel passes that value to Dialogs.restartServiceIf. The
 * static shown flag drops repeat calls until a choice or a cancel clears it.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.view.IconArrayAdapter;

public final class PowerMenuDialog {

    static boolean	shown;
    /**
     * Read later by the listeners, so it keeps the value from the show call that opened the
     * current dialog.
     */
    static boolean	locked;

    public static void show(final KeyMapperService service, boolean nolock) {

        if ( shown ) return;
        shown = true;

        if ( nolock ) {
            locked = true;
        } else {
            locked = Dialogs.restartService(service);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(service);

        builder.setIcon(R.drawable.logo);
        builder.setTitle(R.string.setup_power);

        // Labels and icons are parallel arrays of four: entry i of each describes action i of the
        // switch below.
        String[] strings = new String[] { service.getString(R.string.power_shutdown), service.getString(R.string.power_reboot),
                service.getString(R.string.power_reboot_recovery), service.getString(R.string.power_reboot_bootloader) };

        Integer[] icons = new Integer[] { R.drawable.ic_lock_power_off, R.drawable.ic_lock_power_off, R.drawable.ic_2_action_settings,
                R.drawable.ic_2_action_settings };

        IconArrayAdapter adapter = new IconArrayAdapter(service, strings, icons);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Indexes 0 to 3 match the labels. These actions do not call restartServiceIf;
                // only the default branch and cancel do.
                switch (which) {
                    case 0:
                        RootShell.runCommand("reboot -p");
                        break;
                    case 1:
                        RootShell.runCommand("am start -a android.intent.action.REBOOT ");
                        break;
                    case 2:
                        RootShell.runCommand("reboot recovery");
                        break;
                    case 3:
                        RootShell.runCommand("reboot bootloader");
                        break;
                    default:
                        Dialogs.restartServiceIf(locked, service);
                        break;
                }
                shown = false;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                Dialogs.restartServiceIf(locked, service);
                shown = false;
            }
        });

        // The builder is complete before the post; only showing runs on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            public final void run() {
                Dialogs.showBuilder(builder, true);
            }
        });
    }
}
