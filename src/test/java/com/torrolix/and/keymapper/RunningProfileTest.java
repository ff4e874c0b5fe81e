package com.torrolix.and.keymapper;

import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.engine.region.NamedRegion;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.CameraDevice;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.domain.input.ProfileName;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.dialog.DialogSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The profile runs once the window is hidden: the monitor pass reads the devices its controls are
 * bound to (the sequences act, the camera is watched), and the overlay shows its touch areas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class RunningProfileTest {
    int pad;
    KeyMapperService service;

    @Before
    public void plug() {
        pad = TestService.plugPad();
        setFramebuffer(640, 360);
        int id = 90;
        for (String name : new String[]{"torrolix_mt", "torrolix_kb", "torrolix_ms", "torrolix_js0"}) {
            TestService.listOnAndroid(id++, name);
        }
        AppSettings.reload();
        AppSettings.setString("screen_output_touch_device_name", "torrolix_mt");
    }

    @After
    public void tearDown() {
        KeyMapperActivityTest.stop();
    }

    void start() throws Exception {
        service = KeyMapperActivityTest.paidStart();
        assertTrue(TestService.await(() -> control(AxisPair.class, pad) != null && service.mapper.getTouchDevice(false) != null));
    }

    /** The notification's TOGGLE, through the orchestrator. */
    static void toggle() throws Exception {
        Robolectric.buildIntentService(KeyMapperOrchestratorService.class, new Intent("com.torrolix.and.keymapper.TOGGLE")).create().startCommand(0, 1);
        TestService.await(() -> false, 1);
    }

    /** The control built for an input of that type on the device (of the handle, or any camera for -1). */
    KeyMapperComponent control(Class<?> type, int handle) {
        for (KeyMapperComponent c : service.mapper.components) {
            for (InputSource2 device : service.mapper.managedDevices) {
                boolean wanted = handle < 0 ? device instanceof CameraDevice : findDevice(device.getName()) == handle;
                if (wanted && type.isInstance(c.binding) && c.touchState != null && c.touchState.matches(device)) return c;
            }
        }
        return null;
    }

    KeyMapperComponent button(int code) {
        for (KeyMapperComponent c : service.mapper.components) {
            if (c.binding instanceof KeyBinding && ((KeyBinding) c.binding).code == code && c.id != null && c.id.startsWith("single,button")) return c;
        }
        return null;
    }

    void press(int... codes) throws Exception {
        for (int code : codes) {
            for (int value = 1; value >= 0; value--) {
                feed(pad, EV_KEY, code, value);
                feed(pad, EV_SYN, 0, 0);
                Thread.sleep(100);
            }
        }
    }

    /** The value the virtual joystick last reported for the axis. */
    static int axis(int code) {
        int value = Integer.MIN_VALUE;
        for (int[] event : getWritten(findDevice("torrolix_js0"))) {
            if (event[0] == EV_ABS && event[1] == code) value = event[2];
        }
        return value;
    }

    static int written(String name) {
        return getWritten(findDevice(name)).size();
    }

    @Test
    public void showingAndHidingTheWindowLeavesThePadRead() throws Exception {
        start();
        KeyMapperComponent a = button(304);
        a.keyCode = "A";
        service.applyKeyState(a, OperationMode.BUTTON_KEY);
        toggle();
        toggle();
        assertTrue(service.isWindowShown());
        toggle();
        assertFalse(service.isWindowShown());
        press(304);
        assertTrue(TestService.await(() -> written("torrolix_kb") >= 4));
        assertEquals("[1, 30, 1]", Arrays.toString(getWritten(findDevice("torrolix_kb")).get(0)));
    }

    @Test
    public void defaultProfileSequenceSwitchesWhileTheProfileRuns() throws Exception {
        AppSettings.setString("setup_invoke_default_profile_sequence", "BTN_A 1, BTN_A 0, BTN_B 1");
        start();
        service.getProfileStore().saveProfile(AppSettings.defaultProfile, service, true);
        service.refreshProfiles();
        toggle();
        assertFalse(service.isWindowShown());
        press(304, 305);
        assertTrue(TestService.await(() -> AppSettings.defaultProfile.equals(service.getSelectedProfile())));
    }

    @Test
    public void cameraMarkerMovesTheBoundStickOnlyWhenSeen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppSettings.setBoolean("setup_image_device_enable", true);
        AppSettings.setDouble("camera1_v1", 255); // the marker: pure red in full-range HSV
        AppSettings.setDouble("camera1_v2", 255);
        start();
        // the device setup's OK: the discovery of every kind, once the start's own scan is 10 s old
        assertTrue(TestService.await(() -> !service.engineController.inputDevices.isBusy(), 15));
        service.handleCommand(130);
        assertTrue(TestService.await(() -> "TKM device change +camera ".equals(ShadowToast.getTextOfLatestToast())));
        service.applyKeyState(control(AxisPair.class, -1), OperationMode.STICK_JOYSTICK);
        toggle();
        // the marker at two places puts the stick at two places; unseen, the stick rests at the centre
        List<String> positions = new ArrayList<>();
        for (int x : new int[]{200, 40, -1}) {
            Mat frame = new Mat(240, 320, CvType.CV_8UC4, new Scalar(0, 0, 255, 255));
            if (x >= 0) Imgproc.rectangle(frame, new Point(x, 40), new Point(x + 39, 79), new Scalar(255, 0, 0, 255), -1);
            CameraBridgeViewBase.deliverFrame(frame);
            TestService.await(() -> false, 1);
            positions.add(axis(0) + "," + axis(1));
        }
        assertEquals("[-18725,-12963, -18725,24485, 0,0]", positions.toString());
        int written = written("torrolix_js0");
        TestService.await(() -> false, 1);
        assertEquals(written, written("torrolix_js0"));
    }

    /** A touch screen of the screen's size (640x360), listed with Android; returns its handle. */
    int plugTouchScreen() {
        TestService.listOnAndroid(99, "touchscreen");
        return plugDevice("touchscreen", 3, 0x45e, 0x28e, 1, new int[]{330}, null,
                new int[]{0x2f, 0, 0, 9, 0, 0, 0, 0x35, 0, 0, 639, 0, 0, 0, 0x36, 0, 0, 359, 0, 0, 0, 0x39, 0, 0, 65535, 0, 0, 0});
    }

    @Test
    public void publishedTouchAreasAndHybridPointerShowOnTheOverlay() throws Exception {
        plugTouchScreen();
        start();
        assertTrue(TestService.await(() -> TestService.component(service, "multiouch_system") != null));
        service.applyKeyState(control(AxisPair.class, pad), OperationMode.STICK_HYBRID_POINTER);
        toggle();
        OverlayController overlay = service.overlay;
        assertTrue(overlay.overlayAdded && service.overlayVisible);
        assertFalse(overlay.overlayView.willNotDraw()); // its onDraw runs
        // a region for each touch area: the three sticks and the system area, the one selected
        StringBuilder regions = new StringBuilder();
        for (NamedRegion region : ReflectionHelpers.<List<NamedRegion>>getField(overlay.overlayView, "mappings")) {
            regions.append(region.selected ? "*" : "").append(region.name).append(' ');
            if (region.selected) assertSame(TestService.component(service, "multiouch_system").bounds, region.bounds);
        }
        assertEquals("event_strategy.TOUCH_0.stick0 event_strategy.TOUCH_0.stick1 event_strategy.TOUCH_0.stick2 *event_strategy.TOUCH_0.stick999 ", regions.toString());
        feed(pad, EV_ABS, 0, 32767);
        feed(pad, EV_SYN, 0, 0);
        assertTrue(TestService.await(() -> ReflectionHelpers.<Integer>getField(overlay, "primaryX") > 0));
        toggle(); // the window shows: the profile is unpublished
        assertTrue(TestService.await(() -> !overlay.overlayAdded && !service.overlayVisible));
        // published twice before the posted add runs, the overlay is added once
        service.publishProfile();
        service.publishProfile();
        DialogSteps.idle();
        assertTrue(overlay.overlayAdded);
    }

    @Test
    public void systemAreaSwipeSendsBackOrOpensTheToolbox() throws Exception {
        int screen = plugTouchScreen();
        start();
        assertTrue(TestService.await(() -> TestService.component(service, "multiouch_system") != null));
        KeyMapperComponent area = TestService.component(service, "multiouch_system");
        area.bounds.set(100, 100, 500, 200); // on the touch screen (75, 75)-(523, 223) with the margins
        service.applyKeyState(area, OperationMode.STICK_MULTITOUCH_SYSTEM);
        toggle();
        // a swipe lifted in the left eighth of the area sends BACK; in the right part, the toolbox opens
        touch(screen, 131, 149);
        assertTrue(TestService.await(() -> written("torrolix_kb") == 4));
        assertEquals("[1, 158, 1]", Arrays.toString(getWritten(findDevice("torrolix_kb")).get(0)));
        touch(screen, 470, 149);
        assertTrue(TestService.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && service.getString(R.string.setup_toolbox).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        assertEquals(4, written("torrolix_kb"));
    }

    /** Gives the control a mode in its dialog, as the user does, and applies it. */
    void give(KeyMapperComponent c, OperationMode mode) {
        c.captionButton.performClick();
        AlertDialog dialog = DialogSteps.latest();
        DialogSteps.tapItem(dialog.findViewById(R.id.keymapper_component_operation_mode), mode.getLocalizedName(service));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogSteps.idle();
    }

    /** Puts the pad's stick and A to use in their dialogs (a mouse stick, a key), then picks the preset. */
    void pickWithControlsInUse(ProfileName preset) {
        give(control(AxisPair.class, pad), OperationMode.STICK_MOUSE);
        give(button(304), OperationMode.BUTTON_KEY);
        ShadowAlertDialog.reset();
        pick(preset);
    }

    /** Picks a preset in the profile list. */
    void pick(ProfileName preset) {
        for (int i = 0; i < service.inputProfileSpinner.getCount(); i++) {
            if (preset.getName(service).equals(service.inputProfileSpinner.getItemAtPosition(i))) service.inputProfileSpinner.setSelection(i);
        }
        DialogSteps.idle();
    }

    @Test
    public void keyboardPresetMakesTheControlsInUseKeys() throws Exception {
        start();
        pick(ProfileName.MOUSE); // nothing is in use yet
        assertEquals(service.getString(R.string.dialog_pre_profile_needed_components_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pickWithControlsInUse(ProfileName.KEYBOARD);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(OperationMode.STICK_KEY, control(AxisPair.class, pad).overrideMode);
        assertEquals(OperationMode.BUTTON_KEY, button(304).overrideMode);
        toggle();
        press(304);
        assertTrue(TestService.await(() -> written("torrolix_kb") >= 4));
        assertEquals("[1, 304, 1]", Arrays.toString(getWritten(findDevice("torrolix_kb")).get(0)));
    }

    @Test
    public void gamepadPresetMakesTheControlsInUseJoystickOnes() throws Exception {
        start();
        pickWithControlsInUse(ProfileName.GAMEPAD);
        assertEquals(OperationMode.STICK_JOYSTICK, control(AxisPair.class, pad).getMode());
        assertEquals(OperationMode.BUTTON_JOYSTICK, button(304).getMode());
        toggle();
        press(304);
        assertTrue(TestService.await(() -> written("torrolix_js0") >= 4));
        assertEquals("[1, 304, 1]", Arrays.toString(getWritten(findDevice("torrolix_js0")).get(3)));
    }

    @Test
    public void touchMousePresetPointsAndTouchesWithTheControlsInUse() throws Exception {
        start();
        pickWithControlsInUse(ProfileName.TOUCHMOUSE);
        assertEquals(OperationMode.STICK_HYBRID_POINTER, control(AxisPair.class, pad).getMode());
        assertEquals(OperationMode.BUTTON_VIRTUAL_POINTER_TOUCH, button(304).getMode());
        toggle();
        OverlayController overlay = service.overlay;
        feed(pad, EV_ABS, 0, 32767);
        feed(pad, EV_SYN, 0, 0);
        assertTrue(TestService.await(() -> ReflectionHelpers.<Integer>getField(overlay, "primaryX") > 0));
        feed(pad, EV_ABS, 0, 0);
        feed(pad, EV_SYN, 0, 0);
        Thread.sleep(300);
        int x = ReflectionHelpers.getField(overlay, "primaryX");
        int before = written("torrolix_mt"); // the slots released when the profile was published
        press(304);
        assertTrue(TestService.await(() -> written("torrolix_mt") >= before + 6));
        List<int[]> touch = getWritten(findDevice("torrolix_mt")).subList(before, before + 6);
        assertEquals("[[3, 47, 0], [3, 57, 1000], [3, 53, " + x + "], [3, 54, 0], [1, 330, 1], [0, 0, 0]]", Arrays.deepToString(touch.toArray()));
    }

    /** A plain mouse (REL_X, REL_Y, REL_WHEEL; left, right and middle buttons), listed with Android; returns its handle. */
    int plugMouse() {
        TestService.listOnAndroid(98, "Mouse");
        return plugDevice("Mouse", 3, 0x46d, 0xc077, 1, new int[]{272, 273, 274}, new int[]{0, 1, 8}, null);
    }

    void move(int mouse, int code, int by) throws Exception {
        for (int i = 0; i < 10; i++) {
            feed(mouse, EV_REL, code, by);
            feed(mouse, EV_SYN, 0, 0);
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    @Test
    public void mouseMoveWritesTheMouseMotion() throws Exception {
        int mouse = plugMouse();
        start();
        assertTrue(TestService.await(() -> TestService.component(service, "combi,rels:re0") != null));
        give(TestService.component(service, "combi,rels:re0"), OperationMode.STICK_MOUSE);
        toggle();
        move(mouse, 0, 3); // right
        assertEquals("30,0", motion());
        move(mouse, 1, -3); // up
        assertEquals("30,-30", motion());
        TestService.await(() -> false, 1); // still
        assertEquals("30,-30", motion());
    }

    /** The relative motion written on the virtual mouse so far, summed, as "x,y". */
    static String motion() {
        int[] sum = new int[2];
        for (int[] event : getWritten(findDevice("torrolix_ms"))) {
            if (event[0] == EV_REL && event[1] < 2) sum[event[1]] += event[2];
        }
        return sum[0] + "," + sum[1];
    }

    @Test
    public void virtualPointerFollowsTheMouse() throws Exception {
        int mouse = plugMouse();
        start();
        assertTrue(TestService.await(() -> TestService.component(service, "combi,rels:re0") != null));
        give(TestService.component(service, "combi,rels:re0"), OperationMode.STICK_HYBRID_POINTER);
        toggle();
        OverlayController overlay = service.overlay;
        move(mouse, 0, 3); // right
        assertTrue(ReflectionHelpers.<Integer>getField(overlay, "primaryX") > 0);
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(overlay, "primaryY"));
        move(mouse, 1, 3); // down
        assertTrue(ReflectionHelpers.<Integer>getField(overlay, "primaryY") > 0);
    }

    @Test
    public void touchButtonIsPressedWhereItIsShown() throws Exception {
        int screen = plugTouchScreen();
        start();
        assertTrue(TestService.await(() -> TestService.component(service, "multiouch_system") != null));
        KeyMapperComponent button = TestService.component(service, "single,touch:1");
        give(button, OperationMode.BUTTON_JOYSTICK);
        service.moveComponent(button, new android.graphics.Point(400, 100), true, false); // dragged away from the stick areas
        toggle();
        touch(screen, 400, 200); // below it
        TestService.await(() -> false, 1);
        assertEquals(0, written("torrolix_js0"));
        touch(screen, 400, 100);
        assertTrue(TestService.await(() -> written("torrolix_js0") == 4));
        assertEquals("[[1, 304, 1], [0, 0, 0], [1, 304, 0], [0, 0, 0]]", Arrays.deepToString(getWritten(findDevice("torrolix_js0")).toArray()));
    }

    /** A touch at a point of the touch screen, lifted after 100 ms. */
    static void touch(int screen, int x, int y) throws Exception {
        feed(screen, EV_ABS, 0x2f, 0);
        feed(screen, EV_ABS, 0x39, 1);
        feed(screen, EV_ABS, 0x35, x);
        feed(screen, EV_ABS, 0x36, y);
        feed(screen, EV_SYN, 0, 0);
        Thread.sleep(100);
        feed(screen, EV_ABS, 0x39, -1);
        feed(screen, EV_SYN, 0, 0);
        Thread.sleep(100);
    }
}
