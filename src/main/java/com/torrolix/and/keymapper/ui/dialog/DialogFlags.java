package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;

/**
 * Static open-dialog markers shared across listeners. dialogOpen is cleared by the DialogFlags
 * listeners and SupportLinkClickListener.
 */
public final class DialogFlags
{
    public static boolean dialogOpen = false;
    public static boolean secondaryDialogOpen = false;

    /**
     * The contact dialog: Send mails a debug report (service.sendDebugReport), Forum opens the
     * support page. A null message shows the support message. Ignored while one is open.
     */
    public static void show(String message, Context context)
    {
        if (!dialogOpen)
        {
            dialogOpen = true;
            KeyMapperService service = (KeyMapperService) context;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.logo);
            builder.setTitle(R.string.app_name);
            builder.setMessage(message != null ? message : context.getString(R.string.dialog_support_message));
            builder.setPositiveButton(R.string.general_send, new DialogFlagsClickListener());
            builder.setNeutralButton("Forum", new DialogFlagsClickListener());
            builder.setNegativeButton(R.string.general_cancel, new DialogFlagsClickListener());
            builder.setOnCancelListener(new DialogFlagsCancelListener());
            AlertDialog dialog = Dialogs.showBuilder(builder, true);
            // Replacing the button listeners after show, as the listener classes close the
            // dialog themselves.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogFlagsDismissListener(dialog, service));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new SupportLinkClickListener(service, dialog));
        }
    }
}
