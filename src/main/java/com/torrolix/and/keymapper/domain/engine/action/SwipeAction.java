/*
 * Reads a swipe on a touch strip as one of four commands. While movement arrives, the reading on
 * the strip's own axis (X when the source is horizontal, otherwise Y) picks a direction from 0 to
 * 3 and highlights it on the overlay. Once movement stops, the chosen direction fires: 0 sends a
 * Back key press and release, 1 does the same with Home, 2 opens the app launcher and 3 opens the
 * toolbox. The overlay indicator is then hidden.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.domain.input.ComponentFactory;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.ui.dialog.AppLauncherDialog;
import com.torrolix.and.keymapper.ui.dialog.ToolboxDialog;

public class SwipeAction extends BaseEngine {

	private static final String TAG = SwipeAction.class.getSimpleName();
	private static int threshold = 8;
	private char keyCode;
	private OverlayController view;
	private KeyMapperService service;
	private int swipeDirection = -1;
	private boolean useX = true;

	public SwipeAction(InputSource2 mapping, InputSource dpad, OverlayController view, KeyMapperService service) {
		super(mapping, dpad);
		this.service = service;
		this.keyCode = 'K';
		this.view = view;

		setThresholds(dpad, false, false);

		// The input must be a ComponentFactory; any other type fails this cast.
		useX = ((ComponentFactory) dpad).isHorizontal();
	}

	public static void setThresholds(InputSource dpad, boolean invertX, boolean invertY) {
		dpad.setUpAxes(-threshold * 2, threshold * 2, invertX, -threshold * 2, threshold * 2, invertY, false, false);
	}

	public final void onEnter() {
	}

	public boolean update() {
		int firstAxis = context.getX();
		int secondAxis = context.getY();

		int checkAxis = firstAxis;
		if (!useX) {
			checkAxis = secondAxis;
		}

		context.reset();

		boolean result = (firstAxis != 0 || secondAxis != 0);

		if (result) {
			// Both the checked reading and Y must lie strictly inside ±16. With threshold 8,
			// readings from −15 to −8 give 0, −7 to −1 give 1, 0 to 8 give 2, and 9 to 15 give 3.
			if (checkAxis > -threshold * 2 && checkAxis < threshold * 2 && secondAxis > -threshold * 2 && secondAxis < threshold * 2) {
				if (checkAxis <= -threshold) {
					setDirection(0, false);
				} else if (checkAxis < 0) {
					setDirection(1, false);
				} else if (checkAxis > threshold) {
					setDirection(3, false);
				} else {
					setDirection(2, false);
				}
			} else if (swipeDirection > 0) {
				setDirection(-1, true);
			}
		} else {
			if (swipeDirection >= 0) {
				if (swipeDirection == 0) {
					mapping.fireKeyChar(KeyCode.BACK.code, 1, keyCode);
					mapping.fireKeyChar(KeyCode.BACK.code, 0, keyCode);
				} else if (swipeDirection == 1) {
					mapping.fireKeyChar(KeyCode.HOME.code, 1, keyCode);
					mapping.fireKeyChar(KeyCode.HOME.code, 0, keyCode);
				} else if (swipeDirection == 2) {
					AppLauncherDialog.show(this.service);
				} else if (swipeDirection == 3) {
					ToolboxDialog.show(this.service);
				}

				// Hide the mappings mode indicator on the overlay
				if (view.overlayView != null && view.mappingsDrawn) {
					view.activePointer = -1;
					view.overlayView.postInvalidate();
				}

				// Cleared so that the next idle update does not fire the command again.
				swipeDirection = -1;
			} else {
				setDirection(-1, true);
			}

			resetActive();
		}

		return result;
	}

	private void setDirection(int direction, boolean drawAll) {
		// drawAll forces the update even when the direction is unchanged; the overlay is
		// invalidated only when it exists and shows something else.
		if ((swipeDirection != direction || drawAll)) {
			swipeDirection = direction;

			if (view.overlayView != null && (!view.mappingsDrawn || view.activePointer != direction)) {
				view.activePointer = direction;
				view.showMappings = true;
				view.overlayView.postInvalidate();
			}
		}
	}

	public final boolean isSticky() {
		return false;
	}

	public final void release() {
	}
}
