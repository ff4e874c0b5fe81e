package com.torrolix.and.keymapper.ui.dialog;

import static com.torrolix.and.keymapper.ui.dialog.DialogSteps.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.ProfileStore;
import com.torrolix.and.keymapper.domain.input.ProfileName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileNameDialogTest {
    /** The panel's save button, a name typed in, accept; returns what opens next. */
    private static AlertDialog saveAs(KeyMapperService service, String name) {
        service.onActionOrViewPressed(100);
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.profile_name_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.profile_name_variant)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return latest();
    }

    @Test
    public void savesUnderANewNameAndAsksBeforeOverwritingAnExistingOne() {
        KeyMapperService service = TestService.start();
        saveAs(service, "race");
        assertTrue(ProfileStore.profileExists("race", service));
        assertEquals("race", service.getInputProfile());

        service.setInputProfile(ProfileName.NEW.getName(service));
        AlertDialog confirm = saveAs(service, "race");
        assertEquals("Duplicated name profile. Overwrite?", shadowOf(confirm).getMessage().toString());
        assertEquals(ProfileName.NEW.getName(service), service.getInputProfile());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogSteps.idle();
        assertEquals("race", service.getInputProfile());
    }
}
