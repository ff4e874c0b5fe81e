package com.torrolix.and.keymapper.domain;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.sequencer.KeySequencerAction;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.util.WindowContainingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

/** Starts the service as the launcher's TOGGLE does (usage access granted), for the domain tests. */
public final class TestService {
	private static KeyMapperService last;

	/** Stops the engine of the service started last, which would go on reading the devices in later tests. */
	public static void stop() {
		if (last != null) last.engineController.stopDevices();
		last = null;
	}

	public static KeyMapperService start() {
		ProfileDownloader.serverAddress = "http://127.0.0.1:9";
		WindowContainingService.instanceCount = 0; // one service per test; the previous test's is gone with its application
		AppSettings.reload(); // settings and purchases cached by earlier tests go with their application
		AppSettings.loadFeatureFlags();
		Context app = RuntimeEnvironment.getApplication();
		UiUtil.resetCache(); // so is the display of an earlier test's application
		UiUtil.getFullScreenNativeDimensions(true, app);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		KeyMapperService service = Robolectric.buildService(KeyMapperService.class, new Intent("TOGGLE")).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return last = service;
	}

	/** Reports the key sequencer to the mapper as discovery does; it brings the buttons s0..s3. */
	public static KeyMapperComponent[] addSequencer(KeyMapperService service) {
		service.mapper.onChangeSet(Collections.singletonList(new KeySequencerAction()), null, service.engineController.mappingStore);
		shadowOf(Looper.getMainLooper()).idle();
		KeyMapperComponent[] buttons = new KeyMapperComponent[4];
		for (KeyMapperComponent c : service.componentsById.values()) {
			if (c.id != null && c.id.startsWith("single,sequence:")) buttons[c.id.charAt(c.id.length() - 1) - '1'] = c;
		}
		return buttons;
	}

	/** The control with this id, or null; a stick's child controls have no id. */
	public static KeyMapperComponent component(KeyMapperService service, String id) {
		for (KeyMapperComponent c : service.componentsById.values()) {
			if (id.equals(c.id)) return c;
		}
		return null;
	}

	/** Runs the main looper until the condition holds (work from other threads included), at most 10 s (or the seconds given). */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		return await(condition, 10);
	}

	public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20 && !holds(condition); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return holds(condition);
	}

	/** A condition read while the engine's thread changes the lists it walks does not hold yet. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (ConcurrentModificationException e) {
			return false;
		}
	}

	/** Plugs a pad (buttons A, B and a stick on ABS_X/ABS_Y, -32768..32767) that Android lists too; returns its handle. */
	public static int plugPad() {
		InputDeviceNativeDelegate.unplugAll();
		listOnAndroid(77, "Pad");
		return InputDeviceNativeDelegate.plugDevice("Pad", 3, 0x45e, 0x28e, 1, new int[]{304, 305}, null,
				new int[]{0, 0, -32768, 32767, 16, 128, 0, 1, 0, -32768, 32767, 16, 128, 0});
	}

	/** Lists an input device with Android, as the system does for every evdev node it opens. */
	public static void listOnAndroid(int id, String name) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(id).setName(name).build());
	}
}
