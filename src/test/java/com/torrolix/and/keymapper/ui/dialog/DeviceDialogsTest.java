package com.torrolix.and.keymapper.ui.dialog;

import static com.torrolix.and.keymapper.ui.dialog.DialogSteps.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.Profile;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {
    @Test
    public void deviceOptionsAreWrittenPerDevice() {
        KeyMapperService service = TestService.start();
        KernelInputDevice touch = new KernelInputDevice(null, 0, "touch", 0, "/dev/input/event1");
        touch.setInfo(new Profile("auto_touch")); // as the kernel manager creates it
        // what a tap on a touch device's header posts
        InputDeviceDialog.shown = true;
        new Handler(Looper.getMainLooper()).post(new DeviceConfigDialogTask(new InputDeviceDialog(), service, touch));
        AlertDialog dialog = latest();
        ((CheckBox) dialog.findViewById(R.id.input_device_touch_x_invert)).performClick();
        ((CheckBox) dialog.findViewById(R.id.input_device_touch_swap_xy)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogSteps.idle();

        assertTrue(AppSettings.getBoolean2("setup_in_invert_x_" + touch.getLabel(), false));
        assertTrue(AppSettings.isSwapXY(touch));
        assertFalse(InputDeviceDialog.shown);
    }

    @Test
    public void discoveryStartsForTheChosenKinds() {
        KeyMapperService service = TestService.start();
        service.handleCommand(131); // the panel's refresh-devices choice
        AlertDialog dialog = latest();
        dialog.getListView().performItemClick(null, 0, 0); // input devices off
        dialog.getListView().performItemClick(null, 2, 2); // bluetooth off
        dialog.getListView().performItemClick(null, 4, 4); // sensors on
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogSteps.idle();

        assertFalse(AppSettings.getBoolean2("setup_bluetooth_device_enable", true));
        assertEquals("TKM device discovery +SENSOR ", ShadowToast.getTextOfLatestToast());
        assertTrue(service.engineController.gamepadManager.isDiscovering());
        assertFalse(DeviceSetupDialog.shown);
    }
}
