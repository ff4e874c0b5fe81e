package com.torrolix.and.keymapper.ui.dialog;

import static com.torrolix.and.keymapper.ui.dialog.ServiceStart.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResolutionDialogTest {
    private final File wmSize = new File(System.getProperty("java.io.tmpdir"), "android-stand-in/wm/size");

    /** The toolbox's resolution entry, the fields filled in, Apply. */
    private static void apply(KeyMapperService service, String width, String height, String dpi) {
        ToolboxDialog.show(service);
        ServiceStart.tapItem(latest(), latest().getListView(), service.getString(R.string.setup_screen_resolution));
        AlertDialog dialog = latest();
        ((CheckBox) dialog.findViewById(R.id.resolution_keep_proportion)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.resolution_width)).setText(width);
        ((EditText) dialog.findViewById(R.id.resolution_height)).setText(height);
        ((EditText) dialog.findViewById(R.id.resolution_dpi)).setText(dpi);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceStart.idle();
    }

    private boolean waitFor(boolean exists) throws InterruptedException {
        for (int i = 0; i < 300 && wmSize.exists() != exists; i++) {
            Thread.sleep(50);
            ServiceStart.idle();
        }
        return wmSize.exists() == exists;
    }

    @Test
    public void sizeGoesToTheRootShellAndIsRevertedWhenNotConfirmed() throws Exception {
        wmSize.delete();
        KeyMapperService service = ServiceStart.start();
        apply(service, "480", "800", "240");
        assertTrue(waitFor(true));
        assertEquals("480x800", new String(Files.readAllBytes(wmSize.toPath())).trim());
        AlertDialog confirm = latest();
        assertTrue(confirm.isShowing()); // keep or reset, 10 s to answer

        assertTrue(waitFor(false)); // no answer: reset
        assertFalse(confirm.isShowing());
    }

    @Test
    public void anEmptyFieldIsRefused() throws Exception {
        wmSize.delete();
        KeyMapperService service = ServiceStart.start();
        apply(service, "", "800", "240");
        assertEquals(service.getString(R.string.resolution_set_invalid_toast, 0, 800, 240), ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertFalse(wmSize.exists());
    }
}
