package com.torrolix.and.keymapper.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;

import com.torrolix.and.keymapper.KeyMapperAccesibilityService;
import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import profileserver.ProfileServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileDownloaderTest {
	private static final String PROFILE = "event_strategy.KeySequencerbtn0.sem=single,sequence:1\nevent_strategy.KeySequencerbtn0.x=5000";
	private ProfileServer server;
	private KeyMapperService service;

	@Before
	public void setUp() throws Exception {
		front("com.example.start");
		service = TestService.start();
		// the start's own automatic search for the app in front (no server there) ends first
		assertTrue(TestService.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("failed")));
		Thread.sleep(200);
		File folder = Files.createTempDirectory("profiles").toFile();
		Files.write(new File(folder, "com_example_game.properties").toPath(), PROFILE.getBytes("UTF-8"));
		server = new ProfileServer(folder);
		ProfileDownloader.serverAddress = server.start(0);
	}

	@After
	public void tearDown() {
		TestService.stop();
		server.stop();
	}

	/** Brings the app to the front, as the accessibility service reports it. */
	private static void front(String packageName) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(packageName);
		event.setClassName(packageName + ".Main");
		Robolectric.setupService(KeyMapperAccesibilityService.class).onAccessibilityEvent(event);
	}

	/** The menu's "search profile" for the app in front. */
	private String search(String packageName) throws Exception {
		front(packageName);
		ShadowAlertDialog.reset();
		service.handleCommand(102);
		assertTrue(TestService.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void downloadsTheServedProfileForTheAppInFront() throws Exception {
		assertEquals(service.getString(R.string.profile_download_success_noauto, "com.example.game"), search("com.example.game"));
		File saved = new File(service.getFilesDir(), "tkm_com.example.game--server.properties");
		assertEquals(PROFILE, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		// a second search finds the profile already there and asks nothing
		ShadowAlertDialog.reset();
		service.handleCommand(102);
		assertTrue(TestService.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(
				service.getString(R.string.profile_download_ignore_existing, "com.example.game"))));
	}

	@Test
	public void reportsAppsWithoutProfileAndIgnoredApps() throws Exception {
		assertEquals(service.getString(R.string.profile_download_failed_empty, "com.example.none"), search("com.example.none"));
		assertEquals(service.getString(R.string.profile_download_ignore_request, "com.android.settings"), search("com.android.settings"));
		assertFalse(ProfileStore.profileExists("com.example.none--server", service));
	}
}
