package com.torrolix.and.keymapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.ui.UiUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editor: a plugged pad brings its controls; one is moved, its stick scaled, a button's mode applied. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperServiceTest {
	@After
	public void tearDown() {
		TestService.stop();
	}

	@Test
	public void addsMovesScalesAndAppliesAModeToControls() throws Exception {
		TestService.plugPad();
		KeyMapperService service = TestService.start();
		assertTrue(TestService.await(() -> find(service, true) != null && find(service, false) != null));
		KeyMapperComponent stick = find(service, true), button = find(service, false);
		assertNotNull(stick.getButton().getParent());

		service.moveComponent(stick, new Point(300, 200), true, false);
		assertEquals(300, stick.posX);
		assertEquals(200, stick.posY);

		service.setComponentScale(stick, 200, 200);
		assertEquals(UiUtil.dpToPx(2 * stick.layer, service), ((AbsoluteLayout.LayoutParams) stick.getButton().getLayoutParams()).width);

		service.applyKeyState(button, OperationMode.DISABLED);
		assertNotEquals(View.VISIBLE, button.getButton().getVisibility());
		assertNotEquals(View.VISIBLE, button.captionButton.getVisibility());
		service.applyKeyState(button, OperationMode.BUTTON_MOUSE);
		assertEquals(OperationMode.BUTTON_MOUSE, button.getMode());
		assertEquals(View.VISIBLE, button.getButton().getVisibility());
		assertEquals(View.VISIBLE, button.captionButton.getVisibility());
	}

	private static KeyMapperComponent find(KeyMapperService service, boolean stick) {
		for (Object c : service.componentsById.values()) {
			KeyMapperComponent component = (KeyMapperComponent) c;
			if (stick ? component.isStick() : "single,button:BTN_A".equals(component.id)) return component;
		}
		return null;
	}
}
