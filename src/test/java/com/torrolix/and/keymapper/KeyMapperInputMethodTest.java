package com.torrolix.and.keymapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.calibration.InputMethodConnector;
import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.BaseDevice;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.service.BoundServiceConnection;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeyMapperInputMethodTest {
    private EngineController engine;
    private KeyMapperInputMethod ime;
    private EditText field;
    private final KernelInputDevice pad = new KernelInputDevice(null, 0, "pad", 0, "/dev/input/event0");

    @Before
    public void setUp() {
        // the service as the app starts it, bound the way the app binds it
        KeyMapperApplication app = (KeyMapperApplication) AppHolder.application;
        KeyMapperService service = TestService.start();
        engine = service.engineController;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KeyMapperService.class), service.onBind(null));
        app.serviceHolder = new BoundServiceConnection<>(KeyMapperService.class, app);
        shadowOf(Looper.getMainLooper()).idle();

        // a focused text field, and the input method started on its connection
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        ime = Robolectric.setupService(KeyMapperInputMethod.class);
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        ime.onCreateInputView();
        BaseDevice.createAxis(pad, AxisCode.X, -100, 100, 0, 0);
    }

    /** One engine event from the pad: these buttons held, stick X at x (-100 left .. 100 right). */
    private void press(int x, KeyCode... held) {
        Arrays.fill(pad.keys, null);
        for (KeyCode k : held) {
            pad.keys[k.code] = new KeyBinding(k);
            pad.keys[k.code].value = 1;
        }
        pad.getAxis(AxisCode.X).value = x;
        engine.inputDevices.listener.onKeyDown(0, 1, pad); // as the kernel manager hands on a key
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stickAndFaceButtonsTypeControlLabelsEditPageButtonsTurnPages() {
        ime.onStartInputView(new EditorInfo(), false);

        press(100, KeyCode.BTN_A);   // right: row a b c d, A: its second label
        press(0);
        press(0, KeyCode.BTN_A);     // no direction: the control row, A is ">" (space)
        press(0, KeyCode.BTN_R1);    // next page: upper case
        press(100, KeyCode.BTN_X);   // "A"
        press(0);
        press(0, KeyCode.BTN_Y);     // "<" deletes it
        press(0, KeyCode.BTN_B);     // "ENT"
        assertEquals("b \n", field.getText().toString());
    }

    @Test
    public void backspaceAndDotKeysEraseAndTypeAPeriod() {
        field.setText("ab");
        field.setSelection(2);
        InputMethodConnector keyboard = new InputMethodConnector(); // the key output when no keyboard device is there
        for (KeyCode key : new KeyCode[]{KeyCode.BACKSPACE, KeyCode.DOT}) {
            keyboard.fireKeyChar(key.code, 1, 'K');
            keyboard.fireKeyChar(key.code, 0, 'K');
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a.", field.getText().toString());
    }

    @Test
    public void keysWhoseScanCodeIsInKeyBlockAreSwallowedOthersPass() {
        AppSettings.getPreferences().edit().putString("key_block", "30, 48").commit();
        assertTrue(ime.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 5, 30)));
        assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_S, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0, 0, 5, 31)));
    }

    @Test
    public void closingTheViewGivesTheEngineItsCallbackBack() {
        EngineListener before = engine.callback; // the mapper, set by the started service
        assertNotNull(before);
        ime.onStartInputView(new EditorInfo(), false);
        assertNotSame(before, engine.callback);
        ime.onFinishInputView(true);
        assertSame(before, engine.callback);
    }
}
