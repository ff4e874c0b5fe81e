/*
 * Mirrors real touch points lying inside a grid area onto mapped touch slots. Each update first
 * drops tracked pointers whose id has left the device or whose point has left the area, freeing
 * their handle with setSlot. It then opens a slot through getKeyState for each new point inside
 * the area and sends fireEvent for tracked points that moved. release frees every handle and
 * empties both tracking lists.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import android.graphics.Point;

import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.TouchGridAxis;

import java.util.ArrayList;
import java.util.List;

public class TouchAction extends BaseEngine {
	private static final String TAG = TouchAction.class.getSimpleName();
	/**
	 * Parallel to touches: entry i of each list describes the same pointer, so every add and
	 * remove changes both lists.
	 */
	private List<Integer> pointerIds = new ArrayList<>();
	private List<TouchPoint> touches = new ArrayList<>();
	private OverlayController view;
	private TouchGridAxis touchInput;

	public TouchAction(InputSource2 mapping, InputSource dpad, OverlayController view) {
		super(mapping, dpad);
		this.view = view;
		touchInput = (TouchGridAxis) dpad;

	}

	public final void setBounds(Point size, boolean invertX, boolean invertY, boolean swapAxes) {
		// The longer screen side always becomes X, so 1080×2400 gives 2400 by 1080; swapAxes then
		// exchanges them.
		int xTouch = Math.max(size.x, size.y);
		int yTouch = Math.min(size.x, size.y);

		this.swapAxes = swapAxes;
		if (this.swapAxes) {
			touchInput.setUpLinear(yTouch, invertX, xTouch, invertY);
		} else {
			touchInput.setUpLinear(xTouch, invertX, yTouch, invertY);
		}
	}

	@Override public final boolean update() {
		// Walking backwards lets entry i be removed without shifting entries not yet checked.
		for (int i = pointerIds.size() - 1; i >= 0; i--) {
			int pointerId = pointerIds.get(i);

			int index = 0;
			boolean found = false;

			// index tracks the position in slotIds, which lines up with device.points.
			for (int id : touchInput.device.slotIds) {
				if (pointerId == id) {
					found = touchInput.contains(touchInput.device.points[index]);

					break;
				}

				index++;
			}

			if (!found) {
				mapping.setSlot(touches.get(i).handle);
				pointerIds.remove(i);
				touches.remove(i);
			}
		}

		int index = 0;
		for (Point point : touchInput.device.points) {
			if (touchInput.contains(point)) {
				try {
					int pointerId = touchInput.device.slotIds[index];
					int touchIndex = pointerIds.indexOf(pointerId);

					if (touchIndex < 0) {
						TouchPoint touch = new TouchPoint();

						touch.posX = point.x;
						touch.posY = point.y;
						int scan = mapping.getSize();

						int axisX = touchInput.absXAt(point);
						int axisY = touchInput.absYAt(point);

						// With the argument order below, getKeyState gets (absX, absY) when
						// swapAxes is false and (absY, absX) when it is true.
						if (!swapAxes) {
							int aux = axisX;

							axisX = axisY;
							axisY = aux;
						}

						touch.handle = mapping.getKeyState(axisY, axisX, scan);

						pointerIds.add(pointerId);
						touches.add(touch);
					} else {
						TouchPoint touch = touches.get(touchIndex);

						// Events go out only when the pixel position has changed, so a resting
						// finger sends nothing.
						if ((touch.posX != point.x) || (touch.posY != point.y)) {
							touch.posX = point.x;
							touch.posY = point.y;

							int axisX = touchInput.absXAt(point);
							int axisY = touchInput.absYAt(point);

							if (!swapAxes) {
								int aux = axisX;

								axisX = axisY;
								axisY = aux;
							}

							mapping.fireEvent(axisY, axisX, touch.handle);
						}
					}
				} catch (Exception e) {
					// An exception while handling a point is caught here, which skips that point
					// for this update and lets the loop go on.
					new StringBuilder("concurrent change? ").append(e);
				}
			}

			index++;
		}

		context.reset();

		boolean result = (pointerIds.size() > 0);
		if (result) {
			active = true;
		} else {
			resetActive();
		}

		return result;
	}

	public final boolean isSticky() {
		return touches.size() >= 0;
	}

	public final void onEnter() {
	}

	public final void release() {
		if (isSticky()) {

			for (TouchPoint touch : touches) {
				mapping.setSlot(touch.handle);
			}

			pointerIds.clear();
			touches.clear();
		}
	}

	private final class TouchPoint {
		int handle;
		int posX;
		int posY;
	}
}
