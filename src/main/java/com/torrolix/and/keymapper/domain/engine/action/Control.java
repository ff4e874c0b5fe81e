package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * Common contract of the actions in this package. In the implementations shown, update() returns
 * whether input was present this cycle.
 */
public interface Control {

	InputSource getInput();

	void setInput(InputSource dpad);

	void getState();

	boolean isActive();

	boolean update();

	void onEnter();

	boolean isSticky();

	void release();

	boolean isReleased();

	InputSource2 getOwner();

	String describe(KeyMapperComponent mousePointer);

	// Names the device discovery uses: an input event arrived for this action (getState), the
	// action is active (isReleased), it holds a touch down (isSticky).

	default void trigger() { getState(); }

	default boolean isDown() { return isReleased(); }

	default boolean isTouch() { return isSticky(); }

	// ... and when it lets all go: the output device (getOwner), let go (release), still holding a
	// touch afterwards (isSticky).

	default InputSource2 getDevice() { return getOwner(); }

	default void reset() { release(); }

	default boolean hasPending() { return isSticky(); }

}
