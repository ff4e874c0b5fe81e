package com.torrolix.and.keymapper.domain;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H7ProbeTest {
	@Test
	public void probe() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		int pad = InputDeviceNativeDelegate.plugDevice("pad", 3, 1, 2, 1, new int[]{0x130, 0x131}, new int[0], new int[]{0, 1});
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_input_device_enable", false).commit();
		app.getSharedPreferences("default", 0).edit().putBoolean("setup_input_device_enable", false).commit();
		com.torrolix.and.keymapper.domain.ProfileDownloader.serverAddress = "http://127.0.0.1:9";
		KeyMapperService service = Robolectric.buildService(KeyMapperService.class, new Intent("TOGGLE")).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE root=" + com.torrolix.and.keymapper.support.RootShell.isRootAvailable(false) + " in=" + service.engineController.inputDevices + " setup=" + service.engineBinding);
		System.out.println("PROBE vdisc=" + service.engineController.virtualDevices.discovering);
		service.mapper.onChangeSet(java.util.Collections.singletonList(new com.torrolix.and.keymapper.domain.sequencer.KeySequencerAction()), null, service.engineController.mappingStore);
		System.out.println("PROBE seq=" + service.engineController.mappingStore.keySequencer);
		for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("PROBE components " + (service.componentsById == null ? null : service.componentsById.size()));
		if (service.componentsById != null) for (KeyMapperComponent c : service.componentsById.values()) System.out.println("PROBE " + c.keyLabel + " | " + c.name + " | " + c.id + " | " + c.operationMode + " root=" + c.isRoot() + " cap=" + c.hasCaptionButton());
		System.out.println("PROBE mapper " + service.mapper.components.size() + " profiles " + ProfileStore.listProfileNames(service));
		System.out.println("PROBE managed=" + service.engineController.inputDevices.managedDevices + " unmanaged=" + service.engineController.inputDevices.unmanagedDevices + " ddm=" + service.mapper.managedDevices);
		System.out.println("PROBE scanning=" + service.engineController.inputDevices.scanning + " count=" + InputDeviceNativeDelegate.getInputDeviceCount() + " name0=" + InputDeviceNativeDelegate.getInputDeviceName(0));
		System.out.println("PROBE toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
