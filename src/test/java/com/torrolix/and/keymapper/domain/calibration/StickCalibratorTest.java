package com.torrolix.and.keymapper.domain.calibration;

import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.EV_ABS;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.EV_SYN;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingStandIn;
import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.SupportActivity;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.BillingConfig;
import com.torrolix.and.keymapper.ui.dialog.KeyMapperComponentDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StickCalibratorTest {
	private static final String SKU = "product_tincorekeymapper_stick_calibrate";
	private KeyMapperService service;
	private int pad;

	@After
	public void tearDown() {
		TestService.stop();
		BillingConfig.dispose();
	}

	private AlertDialog click(View button) {
		ShadowAlertDialog.reset();
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Holds the stick at (x, y) through the pad, then lets the calibrator's next step sample it. */
	private void hold(AxisPair axes, int x, int y) throws Exception {
		feed(pad, EV_ABS, 0, x);
		feed(pad, EV_ABS, 1, y);
		feed(pad, EV_SYN, 0, 0);
		assertTrue(TestService.await(() -> axes.first.value == x && axes.second.value == y));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void samplingTheFourDirectionsGivesTheLimitsApplyStores() throws Exception {
		pad = TestService.plugPad();
		service = TestService.start();
		KeyMapperComponent stick = TestService.component(service, "combi,axes:st0");

		// unpaid, the component dialog's button only offers the add-on; the test's own purchase through the store unlocks it
		new KeyMapperComponentDialog().showDialog(stick, false, service);
		shadowOf(Looper.getMainLooper()).idle();
		View calibrate = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.keymapper_component_calibration);
		click(calibrate);
		assertFalse(StickCalibrator.calibrating);
		InAppBillingStandIn store = new InAppBillingStandIn();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		store.markOwned(SKU);
		shadowOf(app).clearNextStartedActivities();
		KeyMapperService.startSupportActivity(SKU, app);
		Robolectric.buildActivity(SupportActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		assertTrue(TestService.await(() -> AppSettings.isFeatureEnabled(SKU)));

		AlertDialog calibration = click(calibrate);
		calibration.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AxisPair axes = (AxisPair) stick.binding;
		hold(axes, -32768, 0);
		hold(axes, 32767, 0);
		hold(axes, 0, -32768);
		hold(axes, 0, 32767);
		calibration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// 5 % of the span pads each bound: ±(32768 - 3276) outside, ±3276 around the centre
		assertEquals(Arrays.asList(-29491, -3277, 3277, 29491, -29491, -3277, 3277, 29491), Arrays.asList(stick.auxCode1, stick.auxCode2,
				stick.auxCode3, stick.auxCode4, stick.auxCode5, stick.auxCode6, stick.auxCode7, stick.auxCode8));
		assertEquals(29491, AppSettings.getInt("calibration." + stick.name + ".xhM", 0));
	}
}
