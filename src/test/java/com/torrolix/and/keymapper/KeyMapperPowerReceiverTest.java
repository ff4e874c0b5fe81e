package com.torrolix.and.keymapper;

import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service registers the power receiver: with the screen off the pad goes unread, on again it is read. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperPowerReceiverTest {
	int pad;

	private void typeSequence() throws Exception {
		for (int[] kv : new int[][]{{304, 1}, {304, 0}, {305, 1}, {305, 0}}) {
			feed(pad, EV_KEY, kv[0], kv[1]);
			feed(pad, EV_SYN, 0, 0);
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void screen(String action) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
	}

	@After
	public void tearDown() {
		TestService.stop();
	}

	@Test
	public void screenOffPausesTheEngineAndScreenOnResumesIt() throws Exception {
		pad = TestService.plugPad();
		AppSettings.reload();
		AppSettings.setString("setup_invoke_disable_sequence", "BTN_A 1, BTN_A 0, BTN_B 1");
		KeyMapperService service = TestService.start();
		assertTrue(service.isWindowShown());

		screen(Intent.ACTION_SCREEN_OFF);
		assertTrue(KeyMapperPowerReceiver.screenOff);
		typeSequence();
		assertTrue(service.isWindowShown()); // nobody reads the pad: its events wait

		screen(Intent.ACTION_SCREEN_ON);
		assertFalse(KeyMapperPowerReceiver.screenOff);
		assertTrue(TestService.await(() -> !service.isWindowShown())); // read now: the sequence's action hid the window
	}
}
