/*
 * Forum button handler of the contact dialog. It opens the support forum page in a viewing
 * activity started from the service. It then closes the dialog and clears DialogFlags.dialogOpen.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torrolix.and.keymapper.KeyMapperService;

public final class SupportLinkClickListener implements View.OnClickListener
{
    final KeyMapperService service;
    final AlertDialog dialog;

    public SupportLinkClickListener(KeyMapperService service, AlertDialog dialog)
    {
        this.service = service;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        Intent intent = new Intent("android.intent.action.VIEW").setData(Uri.parse("https://support.example/forum"));
        // Needed because the activity is started from a service context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        dialog.dismiss();
        DialogFlags.dialogOpen = false;
    }
}
