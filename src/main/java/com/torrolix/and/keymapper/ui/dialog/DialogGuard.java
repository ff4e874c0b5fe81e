package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.torrolix.and.keymapper.R;

import java.util.concurrent.Callable;

/**
 * Guard flag that is cleared by the DialogGuard click and cancel listeners.
 */
public final class DialogGuard {
    public static boolean shown;

    /**
     * The exit confirmation (overflow menu): Accept runs accept, Cancel runs cancel. Ignored while
     * one is open.
     */
    public static void show(Callable accept, Callable cancel, Context context) {
        if (!shown) {
            shown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.logo);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.setup_action_shutdown);
            builder.setPositiveButton(R.string.general_accept, new DialogGuardAcceptListener(accept));
            builder.setNegativeButton(R.string.general_cancel, new DialogGuardCancelButtonListener(cancel));
            builder.setOnCancelListener(new DialogGuardCancelListener());
            Dialogs.showBuilder(builder, true);
        }
    }
}
