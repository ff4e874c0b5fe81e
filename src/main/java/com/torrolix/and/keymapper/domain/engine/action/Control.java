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

}
