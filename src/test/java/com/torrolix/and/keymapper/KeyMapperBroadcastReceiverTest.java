package com.torrolix.and.keymapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Boot with autostart set: a five second countdown, then the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperBroadcastReceiverTest {
    @Test
    public void bootWithAutostartCountsDownAndStartsTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.reload();
        AppSettings.setBoolean("setup_on_boot_autostart", true);
        new KeyMapperBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)); // as the system delivers it to the manifest's receiver
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Cancel or close to abort.\n Autostarting in "));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());
        assertTrue(TestService.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KeyMapperActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
