/*
 * Hat control whose applyHat hands each non-zero delta pair to mapping.setValues and marks the
 * action active, leaving HatAction.update to clear it on a zero pair.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * Hat that feeds the pair to mapping.setValues and moves the overlay's primary pointer.
 */
public class HatFirstAction extends HatAction implements Pausable {

	public HatFirstAction(int speed, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource dpad, OverlayController view) {
		super(speed, invertX, invertY, swapAxes, mapping, dpad, view);
	}

	/**
	 * getLastTouch is read after setValues, so the primary point is drawn from the mapping as this
	 * pair left it.
	 */
	@Override public final void applyHat(int firstAxis, int secondAxis) {
		mapping.setValues(firstAxis, secondAxis);
		active = true;
		view.setPrimaryPoint(mapping.getLastTouch());
	}

	public final String describe(KeyMapperComponent mousePointer) {
		return "HY0 " + super.describe(mousePointer);
	}
}
