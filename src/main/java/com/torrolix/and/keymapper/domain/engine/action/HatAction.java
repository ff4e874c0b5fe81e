/*
 * Base for hat controls that turn relative touch movement into a pair of deltas. The input is
 * ranged to ±scaleSpeed(speed). Update reads X and Y, resets the source, and passes a non-zero
 * pair to the subclass's applyHat, or clears the active state when both are 0.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public abstract class HatAction extends BaseEngine {

	private static final String TAG = HatFirstAction.class.getSimpleName();
	OverlayController view;

	public HatAction(int speed, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource dpad, OverlayController view) {
		super(mapping, dpad);
		this.view = view;
		this.swapAxes = swapAxes;
		int scaledSpeed = scaleSpeed(speed);

		dpad.setUpAxes(-scaledSpeed, scaledSpeed, invertX, -scaledSpeed, scaledSpeed, invertY, true, false);
	}

	public final void onEnter() {
	}

	public boolean update() {
		int firstAxis = context.getX();
		int secondAxis = context.getY();

		context.reset();

		boolean result = (firstAxis != 0 || secondAxis != 0);

		if (result) {
			// Together with the argument order below, applyHat gets (X, Y) when swapAxes is false
			// and (Y, X) when it is true.
			if (!swapAxes) {
				int aux = secondAxis;
				secondAxis = firstAxis;
				firstAxis = aux;
			}

			applyHat(secondAxis, firstAxis);
		} else {
			resetActive();
		}
		return result;
	}

	public abstract void applyHat(int firstAxis, int secondAxis);

	public final boolean isSticky() {
		return false;
	}

	public final void release() {
	}
}
