package com.torrolix.and.keymapper.domain.engine.device.kernel;

import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.MappingFactory;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.calibration.EngineFactory;
import com.torrolix.and.keymapper.domain.engine.action.AnalogKeyPress;
import com.torrolix.and.keymapper.domain.engine.action.Control;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.DeviceType;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The engine's jobs on the kernel stand-in: the scan finds the plugged-in pad and the virtual
 * output devices; a control of the pad put in a mode and published gets the action EngineFactory
 * builds for that mode, looked up by the device discovery under the pad's descriptor and event
 * code, and the engine's polling runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class KernelDeviceManagerTest {
    static final int[] STICK = {0, 0, -32768, 32767, 16, 128, 0, 1, 0, -32768, 32767, 16, 128, 0};
    final Context app = RuntimeEnvironment.getApplication();
    int ids = 100;
    int pad;
    KeyMapperService service;
    EngineController engine;

    @Before
    public void plugAndStart() throws Exception {
        AppSettings.reload(); // the settings below go to this test's application
        unplugAll();
        setFramebuffer(640, 360);
        for (String name : new String[]{"torrolix_mt", "torrolix_kb", "torrolix_ms", "torrolix_js0"}) {
            android(name);
        }
        pad = plug("Pad", new int[]{304, 305, 307, 308, 310, 311}, STICK);
        plug("touchscreen", new int[]{330}, new int[]{0x35, 0, 0, 1079, 0, 0, 0, 0x36, 0, 0, 1919, 0, 0, 0, 0x39, 0, 0, 65535, 0, 0, 0});
        AppSettings.setBoolean("setup_exclusive_access_allowed_" + KernelInputDevice.buildCode("Shared pad", 0), false);
        plug("Shared pad", new int[]{304, 305}, STICK);
        AppSettings.setString("setup_input_devices_ignore", "Other, Ignored");
        plug("Ignored", new int[]{304, 305}, STICK);
        AppSettings.setString("screen_output_touch_device_name", "torrolix_mt");
        service = TestService.start();
        engine = service.engineController;
        assertTrue(TestService.await(() -> control(AxisPair.class, 0) != null && service.mapper.getTouchDevice(false) != null));
    }

    @After
    public void stop() throws Exception {
        TestService.stop();
        await(() -> KernelDeviceManager.activeThreadCount == 0 && !engine.isRunning());
    }

    void android(String name) {
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(ids++).setName(name).build());
    }

    int plug(String name, int[] keys, int[] abses) {
        android(name);
        return plugDevice(name, 3, 0x45e, 0x28e, 1, keys, null, abses);
    }

    KernelInputDevice device(int handle) {
        for (KernelInputDevice device : engine.inputDevices.managedDevices) {
            if (device.handle == handle) return device;
        }
        return null;
    }

    KernelInputDevice output(String name) {
        return device(findDevice(name));
    }

    /** The control the discovery built for the pad's input of that type and code (0 for the stick). */
    KeyMapperComponent control(Class<?> type, int code) {
        for (KeyMapperComponent c : service.mapper.components) {
            if (type.isInstance(c.binding) && c.touchState.matches(device(pad)) && (!(c.binding instanceof KeyBinding) || ((KeyBinding) c.binding).code == code)) return c;
        }
        return null;
    }

    /** The pad's left stick, centred at (300, 180) within (200, 100)-(400, 260). */
    KeyMapperComponent stick() {
        KeyMapperComponent stick = control(AxisPair.class, 0);
        MappingFactory.setPosition(300, 180, stick);
        MappingFactory.setPosition(300, 180, stick.center);
        MappingFactory.setPosition(200, 100, stick.topLeft);
        MappingFactory.setPosition(400, 260, stick.bottomRight);
        return stick;
    }

    /** Puts the control in the mode and publishes the profile, as the service does on activation. */
    void bind(KeyMapperComponent control, OperationMode mode) {
        service.applyKeyState(control, mode);
        service.applyMappings();
    }

    void event(int type, int code, int value) {
        feed(pad, type, code, value);
        feed(pad, EV_SYN, 0, 0);
    }

    static String written(String name) {
        StringBuilder text = new StringBuilder();
        for (int[] event : getWritten(findDevice(name))) {
            text.append(event[0]).append(':').append(Integer.toHexString(event[1])).append(':').append(event[2]).append(' ');
        }
        return text.toString();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
        }
    }

    static void awaitWritten(String name, String events) throws Exception {
        await(() -> written(name).contains(events));
        String text = written(name);
        assertTrue(text.substring(Math.max(0, text.length() - 300)), text.contains(events));
    }

    @Test
    public void scanClassifiesAndGrabbingFollowsExclusiveAccess() throws Exception {
        assertEquals(DeviceType.GAMEPAD, device(pad).getType());
        assertEquals(DeviceType.TOUCH, device(findDevice("touchscreen")).getType());
        assertEquals(DeviceType.TOUCH, output("torrolix_mt").getType());
        engine.inputDevices.interruptPolling(); // the discovery polls its devices without grabbing them
        engine.inputDevices.startPolling(null, engine.inputDevices.managedDevices, false);
        assertTrue(isGrabbed(pad));
        assertFalse(isGrabbed(findDevice("Shared pad")));
        assertFalse(isGrabbed(findDevice("touchscreen")));
        for (KernelInputDevice ignored : engine.inputDevices.unmanagedDevices) {
            assertEquals(findDevice("Ignored"), ignored.handle);
            assertFalse(ignored.open);
        }
        assertEquals(1, engine.inputDevices.unmanagedDevices.size());
    }

    @Test
    public void buttonMappedToTouchPointTouchesDownAndUpThere() throws Exception {
        KeyMapperComponent button = control(KeyBinding.class, 304);
        MappingFactory.setPosition(200, 100, button);
        bind(button, OperationMode.BUTTON_TOUCH);
        event(EV_KEY, 304, 1);
        awaitWritten("torrolix_mt", "3:35:200 3:36:100 1:14a:1");
        event(EV_KEY, 304, 0);
        awaitWritten("torrolix_mt", "3:39:-1 1:14a:0 0:0:0 ");
    }

    /** Whether the text holds the parts in this order. */
    static boolean inOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            at = text.indexOf(part, at);
            if (at < 0) return false;
            at += part.length();
        }
        return true;
    }

    @Test
    public void buttonTouchModesWriteTheirGestures() throws Exception {
        KeyMapperComponent button = control(KeyBinding.class, 307);
        MappingFactory.setPosition(200, 100, button); // its secondary button sits 100 to the right, at (300, 100)
        String down = "3:35:200 3:36:100 1:14a:1 0:0:0 ", lift = "3:39:-1 1:14a:0 0:0:0 ";
        String swipe = down + "3:2f:0 3:35:300 3:36:100 0:0:0 3:2f:0 " + lift;
        Object[][] modes = { // the touch events a press writes, in order
                {OperationMode.BUTTON_TOUCH_AUTO, down, lift, down},
                {OperationMode.BUTTON_TOUCH_SLIDE, down, "3:35:211 3:36:100 0:0:0 ", "3:35:300 3:36:100 0:0:0 "},
                {OperationMode.BUTTON_TOUCH_SLIDE_SEEKER, down, "3:35:211 3:36:100 0:0:0 ", "3:35:300 3:36:100 0:0:0 "},
                {OperationMode.BUTTON_TOUCH_SWIPE, swipe},
                {OperationMode.BUTTON_TOUCH_SWIPE_DOUBLE, swipe, swipe},
                {OperationMode.BUTTON_TOUCH_PINCH_IN, "3:35:300 3:36:100 1:14a:1 0:0:0 ", "3:35:100 3:36:100 0:0:0 3:2f:0 3:35:200 3:36:100 0:0:0 "
                        + "3:2f:1 3:35:200 3:36:100 0:0:0 3:2f:0 3:39:-1 0:0:0 3:2f:1 " + lift},
                {OperationMode.BUTTON_TOUCH_PINCH_OUT, down, "3:35:200 3:36:100 0:0:0 3:2f:0 3:35:300 3:36:100 0:0:0 "
                        + "3:2f:1 3:35:100 3:36:100 0:0:0 3:2f:0 3:39:-1 0:0:0 3:2f:1 " + lift},
        };
        for (Object[] mode : modes) {
            bind(button, (OperationMode) mode[0]);
            int mark = written("torrolix_mt").length();
            String[] parts = Arrays.copyOfRange(mode, 1, mode.length, String[].class);
            event(EV_KEY, 307, 1);
            await(() -> inOrder(written("torrolix_mt").substring(mark), parts));
            assertTrue(mode[0] + ": " + written("torrolix_mt").substring(mark), inOrder(written("torrolix_mt").substring(mark), parts));
            event(EV_KEY, 307, 0); // released, every touch is up
            await(() -> device(pad).keys[307].value == 0 && written("torrolix_mt").endsWith(lift));
            assertTrue(mode[0] + ": " + written("torrolix_mt").substring(mark), written("torrolix_mt").endsWith(lift));
        }
        // the virtual pointer touch goes down at the hybrid pointer and follows it while held
        service.mapper.getTouchDevice(false).setValues(150, 90);
        bind(button, OperationMode.BUTTON_VIRTUAL_POINTER_TOUCH);
        event(EV_KEY, 307, 1);
        awaitWritten("torrolix_mt", "3:35:150 3:36:90 1:14a:1 0:0:0 ");
        service.mapper.getTouchDevice(false).setValues(20, 0);
        awaitWritten("torrolix_mt", "3:2f:0 3:35:170 3:36:90 0:0:0 ");
        event(EV_KEY, 307, 0);
        awaitWritten("torrolix_mt", "3:35:170 3:36:90 0:0:0 3:2f:0 " + lift);
    }

    @Test
    public void stickMappedToClampedTouchDragsTheTouch() throws Exception {
        bind(stick(), OperationMode.STICK_TOUCH_POINTER);
        event(EV_ABS, 0, 32767);
        awaitWritten("torrolix_mt", "3:35:307 3:36:180 1:14a:1");
        awaitWritten("torrolix_mt", "3:35:314 3:36:180 0:0:0");
        awaitWritten("torrolix_mt", "3:35:400 3:36:180 0:0:0");
        event(EV_ABS, 0, 0);
        awaitWritten("torrolix_mt", "3:39:-1 1:14a:0 0:0:0 ");
    }

    @Test
    public void buttonMappedToKeyPressesAndReleasesIt() throws Exception {
        KeyMapperComponent button = control(KeyBinding.class, 305);
        button.keyCode = "A";
        bind(button, OperationMode.BUTTON_KEY);
        event(EV_KEY, 305, 1);
        awaitWritten("torrolix_kb", "1:1e:1 0:0:0 ");
        event(EV_KEY, 305, 0);
        awaitWritten("torrolix_kb", "1:1e:1 0:0:0 1:1e:0 0:0:0 ");
    }

    @Test
    public void stickMappedToJoystickGivesAxisValues() throws Exception {
        bind(stick(), OperationMode.STICK_JOYSTICK);
        event(EV_ABS, 0, 32767);
        awaitWritten("torrolix_js0", "3:0:32767 3:1:");
    }

    @Test
    public void stickMappedToMouseGivesRelativeMoves() throws Exception {
        bind(stick(), OperationMode.STICK_MOUSE);
        event(EV_ABS, 1, -32768);
        awaitWritten("torrolix_ms", "2:0:0 2:1:-7 0:0:0 2:0:0 2:1:-7 0:0:0 ");
    }

    @Test
    public void unpaidAnalogTriggerStopsPastItsUsageCap() throws Exception {
        Control trigger = EngineFactory.createAnalogAxisAction(control(KeyBinding.class, 310), output("torrolix_js0"), app, 'J');
        assertTrue(trigger instanceof AnalogKeyPress);
        device(pad).keys[310].value = 1;
        int updates = 0;
        while (trigger.update()) {
            updates++;
        }
        assertTrue(updates > 0 && updates <= 6001);
        int written = getWritten(findDevice("torrolix_js0")).size();
        assertFalse(trigger.update());
        assertEquals(written, getWritten(findDevice("torrolix_js0")).size());
    }
}
