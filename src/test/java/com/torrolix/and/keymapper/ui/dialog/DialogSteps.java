package com.torrolix.and.keymapper.ui.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

/** Dialog steps for the tests that start the service (domain.TestService.start). */
public final class DialogSteps {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latest() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the list row of a shown dialog that reads text. */
    public static void tapItem(ListView list, String text) {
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
