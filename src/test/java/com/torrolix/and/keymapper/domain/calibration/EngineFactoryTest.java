package com.torrolix.and.keymapper.domain.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.engine.action.*;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.domain.input.TouchGridAxis;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineFactoryTest {
	private static final Object[][] ACTIONS = {
			{"DEFAULT", KeyPressAction.class}, {"A", KeyPressAction.class},
			{"FUNCTION_EDITOR", MapAction.class}, {"FUNCTION_PAUSE", PauseAction.class},
			{"FUNCTION_CAMERA_CAPTURE", Screenshot.class}, {"FUNCTION_META_TOGGLE", MetaKeyToggle.class},
			{"FUNCTION_DEFAULT_PROFILE", com.torrolix.and.keymapper.domain.engine.action.ToggleAction.class}, {"FUNCTION_SYSTEM_BAR", TouchOverlayAction.class},
			{"FUNCTION_POWER", TimedKeyAction.class}, {"FUNCTION_ORIENTATION", PanelAction.class},
			{"FUNCTION_ORIENTATION_0", OrientationAction.class}, {"FUNCTION_ORIENTATION_1", OrientationAction.class},
			{"FUNCTION_ORIENTATION_AUTO", OrientationAction.class}, {"FUNCTION_RESOLUTION", ResizeAction.class},
			{"FUNCTION_POWER_MENU", BottomPanelAction.class}, {"FUNCTION_TOOLBOX", BoxAction.class},
	};

	@After
	public void tearDown() {
		TestService.stop();
		InputDeviceNativeDelegate.unplugAll(); // the devices a test plugged
	}

	@Test
	public void buildsTheActionItsKeyOptionNames() {
		KeyMapperService service = TestService.start();
		KeyMapperComponent button = TestService.addSequencer(service)[0];
		InputSource2 device = service.mapper.managedDevices.iterator().next();
		for (Object[] row : ACTIONS) {
			button.keyCode = (String) row[0];
			assertEquals((String) row[0], row[1], EngineFactory.createDefaultAction(button, device, service).getClass());
		}
		// unknown names build nothing, and the shortcut stays behind its purchase
		button.keyCode = "NO_SUCH_KEY";
		assertNull(EngineFactory.createDefaultAction(button, device, service));
		button.keyCode = "FUNCTION_SCREENSHOT";
		assertNull(EngineFactory.createDefaultAction(button, device, service));
	}

	/** The control (pad stick, pad button, touch screen area) each mode is set on, and the action it builds (the virtual multitouch output takes the bounds variants). */
	private static final Object[][] MODES = {
			{AxisPair.class, OperationMode.STICK_TOUCH_SPLIT_FOUR_TWO, PulseMove.class},
			{AxisPair.class, OperationMode.STICK_TOUCH_SWIPE, PulseMove.class},
			{AxisPair.class, OperationMode.STICK_TOUCH_SPLIT_SLIDE, AnalogPointer.class},
			{AxisPair.class, OperationMode.STICK_TOUCH_PAD, ClampPadBounds.class},
			{AxisPair.class, OperationMode.STICK_TOUCH_POINTER_CENTER, OffsetDelayedCursor.class},
			{AxisPair.class, OperationMode.STICK_TOUCH_POINTER_CIRCULAR, WrapBoundsStick.class},
			{AxisPair.class, OperationMode.STICK_TOUCH_POINTER_CENTER_BOUND, ResetBoundsStick.class},
			{AxisPair.class, OperationMode.STICK_TOUCH_ABSOLUTE, OffsetCursor.class},
			{AxisPair.class, OperationMode.STICK_HYBRID_POINTER, HatFirstAction.class},
			{KeyBinding.class, OperationMode.BUTTON_MOUSE, KeyPressAction.class},
			{KeyBinding.class, OperationMode.BUTTON_MOUSE_AUTO, AutofireRepeatKeyAction.class},
			{TouchGridAxis.class, OperationMode.STICK_MULTITOUCH_SYSTEM, TouchAction.class},
			{TouchGridAxis.class, OperationMode.STICK_MULTITOUCH_DIRECT, TouchAction.class},
	};

	@Test
	public void eachModeBindsTheActionItsFactoryBuilds() throws Exception {
		AppSettings.reload();
		AppSettings.setString("screen_output_touch_device_name", "torrolix_mt");
		TestService.plugPad();
		TestService.listOnAndroid(78, "torrolix_mt");
		TestService.listOnAndroid(79, "torrolix_ms");
		TestService.listOnAndroid(80, "touchscreen");
		InputDeviceNativeDelegate.plugDevice("touchscreen", 3, 0x45e, 0x28e, 1, new int[]{330}, null,
				new int[]{0x35, 0, 0, 1079, 0, 0, 0, 0x36, 0, 0, 1919, 0, 0, 0, 0x39, 0, 0, 65535, 0, 0, 0});
		KeyMapperService service = TestService.start();
		assertTrue(TestService.await(() -> control(service, TouchGridAxis.class) != null && control(service, AxisPair.class) != null
				&& service.mapper.getTouchDevice(false) != null && service.mapper.getMouseDevice(false) != null));
		for (Object[] row : MODES) {
			KeyMapperComponent control = control(service, (Class<?>) row[0]);
			control.keyCode = "BTN_MOUSE";
			service.applyKeyState(control, (OperationMode) row[1]);
			service.applyMappings();
			assertTrue(TestService.await(() -> action(service, control) != null));
			assertEquals(row[1].toString(), row[2], action(service, control).getClass());
		}
	}

	private static KeyMapperComponent control(KeyMapperService service, Class<?> type) {
		for (KeyMapperComponent c : service.mapper.components) {
			if (type.isInstance(c.binding) && (!(c.binding instanceof KeyBinding) || ((KeyBinding) c.binding).code == 304)) return c;
		}
		return null;
	}

	private static Control action(KeyMapperService service, KeyMapperComponent control) {
		for (List<Control> actions : service.mapper.inputsByDevice.values()) {
			for (Control action : actions) {
				if (action.getInput() == control.binding) return action;
			}
		}
		return null;
	}
}
