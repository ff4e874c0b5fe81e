/*
 * Accept handler for the device setup dialog. It dismisses the dialog and clears the
 * DeviceSetupDialog guard so the dialog can open again, then sends command 130 to the service.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

import com.torrolix.and.keymapper.KeyMapperService;

public final class DeviceSetupAcceptListener implements DialogInterface.OnClickListener {

    final KeyMapperService	service;

    public DeviceSetupAcceptListener( KeyMapperService service ) {
        this.service = service;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        DeviceSetupDialog.shown = false;
        service.handleCommand(130);
    }
}
