package com.torrolix.and.keymapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (README): opens KeyMapperActivity as the launcher does and prints what the user sees. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    static Intent launcher(Application app) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, KeyMapperActivity.class.getName());
    }

    @Test
    public void unpaidStartOpensTheStorePageAndEnds() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.reload(); // settings and purchases cached by an earlier test go with its application
        AppSettings.loadFeatureFlags();
        KeyMapperActivity activity = Robolectric.buildActivity(KeyMapperActivity.class, launcher(app)).setup().get();
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("opened: " + opened.getData());
        System.out.println(activity.isFinishing() ? "activity finished" : "activity still open");
        assertEquals("market://details?id=" + app.getPackageName(), opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
