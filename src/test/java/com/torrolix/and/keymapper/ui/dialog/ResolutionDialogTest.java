package com.torrolix.and.keymapper.ui.dialog;

import static com.torrolix.and.keymapper.ui.dialog.DialogSteps.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.TestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ResolutionDialogTest {
    private final File wmSize = new File(System.getenv("ANDROID_STAND_IN_STATE"), "wm/size");

    /** The toolbox's resolution entry, the fields filled in, Apply. */
    private static void apply(KeyMapperService service, String width, String height, String dpi) {
        ToolboxDialog.show(service);
        DialogSteps.tapItem(latest().getListView(), service.getString(R.string.setup_screen_resolution));
        AlertDialog dialog = latest();
        ((CheckBox) dialog.findViewById(R.id.resolution_keep_proportion)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.resolution_width)).setText(width);
        ((EditText) dialog.findViewById(R.id.resolution_height)).setText(height);
        ((EditText) dialog.findViewById(R.id.resolution_dpi)).setText(dpi);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogSteps.idle();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            DialogSteps.idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void sizeGoesToTheRootShellAndIsRevertedWhenNotConfirmed() throws Exception {
        wmSize.delete();
        KeyMapperService service = TestService.start();
        apply(service, "480", "800", "240");
        String keepOrReset = service.getString(R.string.resolution_set_confirm, 10);
        assertTrue(waitFor(() -> keepOrReset.equals(String.valueOf(shadowOf(latest()).getMessage()))));
        assertEquals("480x800", new String(Files.readAllBytes(wmSize.toPath())).trim());
        AlertDialog confirm = latest();

        assertTrue(waitFor(() -> !wmSize.exists() && !confirm.isShowing())); // no answer in 10 s: reset
    }

    @Test
    public void anEmptyFieldIsRefused() {
        KeyMapperService service = TestService.start();
        apply(service, "", "800", "240");
        assertEquals(service.getString(R.string.resolution_set_invalid_toast, 0, 800, 240), ShadowToast.getTextOfLatestToast());
    }
}
