package com.torrolix.and.keymapper.domain.sequencer;

import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.EV_KEY;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.EV_SYN;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KeySequenceTest {
	private int pad;

	private void press(int... codeValues) throws Exception {
		for (int i = 0; i < codeValues.length; i += 2) {
			feed(pad, EV_KEY, codeValues[i], codeValues[i + 1]);
			feed(pad, EV_SYN, 0, 0);
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the "disable" sequence in its editor and accepts it. */
	private static void typeDisableSequence(KeyMapperService service, String sequence) {
		service.findRootViewById(R.id.setup_invoke_disable_sequence).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) editor.findViewById(R.id.key_sequencer_edit)).setText(sequence);
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		TestService.stop();
	}

	@Test
	public void typedSequenceFiresItsActionOnlyForKeysInOrder() throws Exception {
		pad = TestService.plugPad();
		KeyMapperService service = TestService.start();
		assertTrue(service.isWindowShown());

		// the "disable" sequence is typed in its editor: A down, A up, B down
		typeDisableSequence(service, "btn_a 1, btn_a 0, btn_b 1");
		assertEquals("BTN_A 1, BTN_A 0, BTN_B 1", AppSettings.getString("setup_invoke_disable_sequence", null));
		service.bindDevices();

		press(305, 1, 305, 0, 304, 1, 304, 0);
		assertTrue(service.isWindowShown());
		press(304, 1, 305, 1, 304, 0, 305, 0);
		assertTrue(service.isWindowShown());

		// in order, the action (toggling the editor window) runs
		press(304, 1, 304, 0, 305, 1, 305, 0);
		assertTrue(TestService.await(() -> !service.isWindowShown()));
	}

	@Test
	public void typedSequenceFiresInATurkishLocale() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR")); // upper-cases "i" to a dotted capital I
		try {
			InputDeviceNativeDelegate.unplugAll();
			TestService.listOnAndroid(77, "Pad");
			pad = InputDeviceNativeDelegate.plugDevice("Pad", 3, 0x45e, 0x28e, 1, new int[]{288, 305}, null,
					new int[]{0, 0, -32768, 32767, 16, 128, 0, 1, 0, -32768, 32767, 16, 128, 0});
			KeyMapperService service = TestService.start();
			assertTrue(service.isWindowShown());

			typeDisableSequence(service, "btn_trigger 1, btn_trigger 0, btn_b 1");
			service.bindDevices();

			press(288, 1, 288, 0, 305, 1, 305, 0);
			assertTrue(TestService.await(() -> !service.isWindowShown()));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
