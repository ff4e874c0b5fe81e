package com.torrolix.and.keymapper.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.support.DeviceInfo;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {
	private KeyMapperService service;
	private KeyMapperComponent[] buttons;

	@Before
	public void setUp() {
		service = TestService.start();
		buttons = TestService.addSequencer(service);
	}

	private void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	@After
	public void tearDown() {
		TestService.stop();
	}

	@Test
	public void savesLoadsActivatesAndDeletesProfiles() {
		service.applyKeyState(buttons[0], OperationMode.BUTTON_KEY);
		service.applyKeyState(buttons[1], OperationMode.BUTTON_MOUSE);
		buttons[0].posX = 500;
		service.activateProfile("race");
		buttons[0].posX = 100;
		service.applyKeyState(buttons[1], OperationMode.DISABLED);
		service.activateProfile("other");

		service.setInputProfile("race");
		assertEquals(500, buttons[0].posX, 1);
		assertEquals(OperationMode.BUTTON_KEY, buttons[0].operationMode);
		assertEquals(OperationMode.BUTTON_MOUSE, buttons[1].operationMode);
		assertEquals(OperationMode.DISABLED, buttons[2].operationMode);

		service.setInputProfile("other");
		assertEquals(100, buttons[0].posX, 1);
		assertEquals(OperationMode.DISABLED, buttons[1].operationMode);

		service.deleteProfile("other");
		assertEquals(Arrays.asList("race"), ProfileStore.listProfileNames(service));
	}

	@Test
	public void importsProfileFilesFromTheAppDirectory() throws Exception {
		File dir = DeviceInfo.getAppDirectory(true);
		write(new File(dir, "tkm_imported.properties"), "event_strategy.KeySequencerbtn2.sem=single,sequence:3\nevent_strategy.KeySequencerbtn2.x=5000\nevent_strategy.KeySequencerbtn2.mode=BUTTON_KEY\n");
		write(new File(dir, "notes.txt"), "not a profile");

		service.handleCommand(R.id.setup_input_profile_import);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("imported"), ProfileStore.listProfileNames(service));

		service.setInputProfile("imported");
		assertEquals(OperationMode.BUTTON_KEY, buttons[2].operationMode);
	}

	@Test
	public void malformedProfileIsReportedAndNotApplied() throws Exception {
		write(new File(service.getFilesDir(), "tkm_bad.properties"), "event_strategy.KeySequencerbtn0.sem=single,sequence:1\nevent_strategy.KeySequencerbtn0.x=5000\nevent_strategy.KeySequencerbtn0.mode=NO_SUCH_MODE\n");
		service.refreshProfiles();

		service.setInputProfile("bad");
		assertEquals(OperationMode.DISABLED, buttons[0].operationMode);
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(report).getTitle().toString().equals(service.getString(R.string.setup_input_profile_delete_faulty_title)));
		assertTrue(ProfileStore.profileExists("bad", service));
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ProfileStore.profileExists("bad", service));
	}
}
