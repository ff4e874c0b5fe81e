/*
 * Moves a pointer by relative touch movement, with the input ranged to ±scaleSpeed(speed). Each
 * update reads X and Y, resets the source, and sends a non-zero pair to mapping.setAxisState while
 * marking the action active. A zero pair clears the active state; release has nothing to let go.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

public class MouseAction extends BaseEngine {
	private static final String TAG = MouseAction.class.getSimpleName();

	public MouseAction(int speed, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource dpad) {
		super(mapping, dpad);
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
			// With the swapped argument order below, setAxisState gets (X, Y) when swapAxes is
			// false and (Y, X) when it is true.
			if (!swapAxes) {
				int aux = secondAxis;
				secondAxis = firstAxis;
				firstAxis = aux;
			}

			mapping.setAxisState(secondAxis, firstAxis);
			active = true;
		} else {
			resetActive();
		}
		return result;
	}

	public final boolean isSticky() {
		return false;
	}

	public final String describe(KeyMapperComponent mousePointer) {
		return "MO " + super.describe(mousePointer);
	}

	public final void release() {
	}
}
