package com.torrolix.and.keymapper.ui.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.util.WindowContainingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the service the way the app's TOGGLE intent does, with usage access granted. */
final class ServiceStart {
    static KeyMapperService start() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        WindowContainingService.instanceCount = 0;
        KeyMapperService service = Robolectric.buildService(KeyMapperService.class, new Intent("TOGGLE")).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the list row of a shown dialog that reads text. */
    static void tapItem(AlertDialog dialog, android.widget.ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }
}
