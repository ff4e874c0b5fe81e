package com.torrolix.and.keymapper.ui.dialog;

import android.content.DialogInterface;

import com.torrolix.and.keymapper.KeyMapperService;

/**
 * Closes the dialog and clears the guard before handing the command to the service.
 */
public final class DeviceSetupDialog$3 implements DialogInterface.OnClickListener {

    final KeyMapperService	service;

    public DeviceSetupDialog$3( KeyMapperService service ) {
        this.service = service;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        DeviceSetupDialog.shown = false;
        service.handleCommand(130);
    }
}
