package com.torrolix.and.keymapper.domain.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.engine.action.*;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
