package com.torrolix.and.keymapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.torrolix.and.keymapper.domain.ProfileStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** A profile file opened with the app (VIEW on its file) is imported; an unreadable one is not. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperInputProfileImportActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static KeyMapperInputProfileImportActivity open(File file) {
        return Robolectric.buildActivity(KeyMapperInputProfileImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
    }

    @Test
    public void importsAProfileFileAndToastsTheFailureOfAnUnreadableOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = folder.newFile("tkm_race.properties");
        Files.write(file.toPath(), "profile_version=1\n".getBytes());
        assertTrue(open(file).isFinishing());
        assertEquals("TKM profile import tkm_race.properties", ShadowToast.getTextOfLatestToast());
        assertTrue(ProfileStore.listProfileNames(app).contains("race"));

        assertFalse(open(new File(folder.getRoot(), "tkm_gone.properties")).isFinishing());
        assertEquals("TKM File import failed", ShadowToast.getTextOfLatestToast());
        assertFalse(ProfileStore.listProfileNames(app).contains("gone"));
    }
}
