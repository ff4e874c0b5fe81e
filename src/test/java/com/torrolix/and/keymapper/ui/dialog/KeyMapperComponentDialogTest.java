package com.torrolix.and.keymapper.ui.dialog;

import static com.torrolix.and.keymapper.ui.dialog.DialogSteps.latest;
import static com.torrolix.and.keymapper.ui.dialog.DialogSteps.tapItem;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.MappingFactory;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMapperComponentDialogTest {
    @Test
    public void editingAControlChangesItsModeAndKeyAndAcceptStoresThem() {
        KeyMapperService service = TestService.start();
        // a pad button as the mapper builds and registers it, in joystick mode
        KeyMapperComponent button = service.registerComponent(MappingFactory.createMapping("pad_btn0", "pad_btn0", "A",
                KeyCode.BTN_A, null, service.mapper, MappingFactory.PALETTE[0], false, new KeyBinding(KeyCode.BTN_A)));
        button.setMode(OperationMode.BUTTON_JOYSTICK);

        button.captionButton.performClick(); // its label row opens the dialog
        AlertDialog dialog = latest();
        tapItem(dialog.findViewById(R.id.keymapper_component_operation_mode), OperationMode.BUTTON_KEY.getLocalizedName(service));
        assertEquals("SPACE", button.keyCode); // a joystick button is no key: the mode resets it

        dialog.findViewById(R.id.keymapper_component_key_code).performClick();
        tapItem(latest().getListView(), "ENTER");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogSteps.idle();

        assertEquals(OperationMode.BUTTON_KEY, button.operationMode);
        assertEquals("ENTER", button.keyCode);
        assertEquals(false, KeyMapperComponentDialog.showing);
    }
}
