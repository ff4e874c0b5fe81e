package com.torrolix.and.keymapper.domain.calibration;

import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.findDevice;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.getWritten;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.setFramebuffer;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.unplugAll;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ScreenCalibrationTest {
	private volatile boolean screenOn = true;

	/**
	 * Plays a screen whose touch panel is mounted turned (panel x runs along the screen's height):
	 * every protocol A frame the app writes to its virtual touch device arrives at the editor as
	 * the touch Android would report there (down at the contact, up when it lifts).
	 */
	private void screen(KeyMapperService service, int mt) {
		Thread screen = new Thread(() -> {
			int read = 0, x = -1, y = -1;
			boolean down = false, contact = false;
			while (screenOn) {
				List<int[]> written = getWritten(mt);
				for (; read < written.size(); read++) {
					int[] e = written.get(read);
					if (e[0] == 3 && e[1] == 0x35) { x = e[2]; contact = true; }
					if (e[0] == 3 && e[1] == 0x36) y = e[2];
					if (e[0] == 0 && e[1] == 0 && contact != down) {
						MotionEvent event = MotionEvent.obtain(0, 0, contact ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, y * 640f / 360, x * 360f / 640, 1, 1, 0, 1, 1, 78, 0);
						shadowOf(event).setDevice(InputDevice.getDevice(78));
						new Handler(Looper.getMainLooper()).post(() -> service.onTouch(service.getMainContainer(), event));
						down = contact;
					}
					if (e[0] == 0 && e[1] == 0) contact = false;
				}
				try { Thread.sleep(20); } catch (InterruptedException ignored) { }
			}
		});
		screen.setDaemon(true);
		screen.start();
	}

	@After
	public void tearDown() {
		TestService.stop();
	}

	@Test
	public void cornerTapsOnATurnedPanelGiveSwappedOutputSettings() throws Exception {
		unplugAll(); // a fresh kernel: the virtual touch device gets this screen's size
		setFramebuffer(640, 360);
		TestService.listOnAndroid(78, "torrolix_mt");
		KeyMapperService service = TestService.start();
		String label = service.mapper.getTouchDevice(false).getLabel();
		screen(service, findDevice("torrolix_mt"));

		ShadowAlertDialog.reset();
		service.findRootViewById(R.id.setup_screen_calibrate).performClick();
		TestService.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Screen calibration"), 90);
		screenOn = false;
		String report = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(report, report.contains("Completed"));
		assertTrue(AppSettings.getBoolean("setup_out_swap_xy_" + label, false));
		assertTrue(AppSettings.getBoolean("setup_out_swap_scale_" + label, false));
		assertFalse(AppSettings.getBoolean("setup_out_invert_x_" + label, true) || AppSettings.getBoolean("setup_out_invert_y_" + label, true));
	}
}
