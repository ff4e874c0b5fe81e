/*
 * Hat control whose applyHat hands each non-zero delta pair to mapping.setButton and marks the
 * action active, leaving HatAction.update to clear it on a zero pair.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * Hat that feeds the pair to mapping.setButton and moves the overlay's secondary pointer.
 */
public final class HatSecondAction extends HatAction implements Pausable {
	public HatSecondAction(int speed, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource dpad, OverlayController view) {
		super(speed, invertX, invertY, swapAxes, mapping, dpad, view);
	}

	/**
	 * getLastPosition is read after setButton, so the secondary point is drawn from the mapping as
	 * this pair left it.
	 */
	@Override public final void applyHat(int firstAxis, int secondAxis) {
		mapping.setButton(firstAxis, secondAxis);
		active = true;
		view.setSecondaryPoint(mapping.getLastPosition());
	}

	public final String describe(KeyMapperComponent mousePointer) {
		return "HY1 " + super.describe(mousePointer);
	}
}
