package com.torrolix.and.keymapper.ui.dialog;

import static com.torrolix.and.keymapper.ui.dialog.DialogSteps.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.TestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceCaptureTest {
    /** The panel's USB capturer button; a report captured at the given step; Next through to Send. */
    private static AlertDialog capture(int step, String report) {
        KeyMapperService service = TestService.start();
        service.windowView.findViewById(R.id.setup_usb_capturer_show).performClick();
        AlertDialog dialog = latest();
        for (int i = 0; i < DeviceCapture.buttonNames.size(); i++) {
            if (i == step) {
                DeviceCapture.appendText(report); // what a raw-report driver logs
                DialogSteps.idle();
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        DialogSteps.idle();
        return dialog;
    }

    @Test
    public void capturedReportsAreMailed() {
        AlertDialog dialog = capture(4, "usb pad,00000001,*");
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Id: BTN A\nusb pad,00000001,*\n"));
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("DPAD UP"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nothingCapturedSendsNothing() {
        capture(-1, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Device capture empty. Do nothing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReportArrivingAsTheCaptureIsCancelledIsDropped() {
        KeyMapperService service = TestService.start();
        service.windowView.findViewById(R.id.setup_usb_capturer_show).performClick();
        AlertDialog dialog = latest();
        dialog.cancel(); // Back: the cancel is queued ahead of the update for the report below
        DeviceCapture.appendText("usb pad,00000001,*");
        DialogSteps.idle();
        assertFalse(dialog.isShowing());
        assertNull(DeviceCapture.captureView);
    }
}
