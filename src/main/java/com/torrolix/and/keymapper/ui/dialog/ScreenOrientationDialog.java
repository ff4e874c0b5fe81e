/*
 * Lists the screen orientations from R.array.screen_orientation and applies the chosen index to
 * the overlay. The shown and locked handling matches the power menu: locked comes from nolock or
 * Dialogs.restartService. That value goes to Dialogs.restartServiceIf when the dialog closes by a
 * pick or by a cancel.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;

public final class ScreenOrientationDialog {

    static boolean	shown;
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
        builder.setTitle(R.string.setup_screen_orientation);

        builder.setItems(R.array.screen_orientation, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                // With no overlay, the pick is ignored, but the restart check and the guard reset
                // still run.
                if ( service.overlay != null ) service.overlay.setOrientationByIndex(item, true);
                Dialogs.restartServiceIf(locked, service);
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

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            public final void run() {
                Dialogs.showBuilder(builder, true);
            }
        });

    }
}
