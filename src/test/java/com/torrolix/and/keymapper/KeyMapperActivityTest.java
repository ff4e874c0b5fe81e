package com.torrolix.and.keymapper;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.engine.device.kernel.VirtualInputSetup;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.BillingConfig;
import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.util.WindowContainingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's start behind the trial: a purchase made through the store stand-in by the test. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperActivityTest {
    static KeyMapperService service;

    @After
    public void tearDown() {
        stop();
    }

    /** Stops the engine of the service started last, which would go on reading the devices in later tests. */
    public static void stop() {
        if (service != null) service.engineController.stopDevices();
        service = null;
    }

    /** Buys the full version through the support screen, then starts as the launcher does; returns the bound service. */
    public static KeyMapperService paidStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestService.stop();
        AppSettings.reload();
        AppSettings.loadFeatureFlags();
        UiUtil.resetCache(); // the display of an earlier test's application
        InAppBillingStandIn store = new InAppBillingStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        store.markOwned("0f"); // the test's own purchase; the support screen reads it from the store
        KeyMapperService.startSupportActivity(null, app);
        Robolectric.buildActivity(SupportActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(TestService.await(AppSettings::hasBasicFeatures));
        BillingConfig.dispose();

        // What the user grants and Robolectric does not: usage access; and the bound service it starts.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        WindowContainingService.instanceCount = 0;
        service = Robolectric.buildService(KeyMapperService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KeyMapperService.class), service.onBind(null));

        KeyMapperActivity activity = Robolectric.buildActivity(KeyMapperActivity.class, LauncherStartTest.launcher(app)).setup().get();
        assertTrue(TestService.await(activity::isFinishing));
        return service;
    }

    @Test
    public void paidStartChecksRootSetsUpTheDevicesAndShowsTheWindow() throws Exception {
        KeyMapperService service = paidStart();
        String log = ((TextView) shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getView()).getText().toString();
        assertTrue(log, log.startsWith("TKM starting...\nVerify root.\nWait... OK\nCheck version... NEW\n New version system init. Wait... OK\n"));
        assertTrue(TestService.await(() -> InputDeviceNativeDelegate.findDevice(VirtualInputSetup.MULTITOUCH) >= 0));
        assertSame(service, ((KeyMapperApplication) RuntimeEnvironment.getApplication()).serviceHolder.service);
        assertTrue(service.isWindowShown());
        assertTrue(service.setupContainer.isShown());
    }
}
