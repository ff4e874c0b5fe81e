/*
 * View click listener placed on the contact dialog's Send button after show: it closes the dialog,
 * clears DialogFlags.dialogOpen and asks the service to send a debug report.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.view.View;

import com.torrolix.and.keymapper.KeyMapperService;

public final class DialogFlagsDismissListener implements View.OnClickListener
{
    final AlertDialog dialog;
    final KeyMapperService service;

    public DialogFlagsDismissListener(AlertDialog dialog, KeyMapperService service)
    {
        this.dialog = dialog;
        this.service = service;
    }

    @Override
    public final void onClick(View view)
    {
        // The button's own listener was replaced, so without this dismiss the dialog would stay
        // open.
        dialog.dismiss();
        DialogFlags.dialogOpen = false;
        service.sendDebugReport();
    }
}
