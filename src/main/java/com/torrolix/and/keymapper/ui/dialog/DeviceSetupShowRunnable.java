/*
 * Posted to the main looper by DeviceSetupDialog, so its prepared builder is shown on the main
 * thread.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;

public final class DeviceSetupShowRunnable implements Runnable {

    final AlertDialog.Builder	builder;

    public DeviceSetupShowRunnable( AlertDialog.Builder builder ) {
        this.builder = builder;
    }

    public final void run() {
        Dialogs.showBuilder(builder, true);
    }
}
