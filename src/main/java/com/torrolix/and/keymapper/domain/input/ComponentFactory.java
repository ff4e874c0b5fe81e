package com.torrolix.and.keymapper.domain.input;

import android.graphics.Point;
import android.graphics.Rect;

public interface ComponentFactory {

	/**
	 * True when the touch device's X axis runs along the screen's X axis (see TouchArea.setUp).
	 */
	boolean isSwapped( );

	// The names the swipe action and the device discovery read the same test by.
	default boolean isHorizontal( ) { return isSwapped( ); }

	default boolean isForward( ) { return isSwapped( ); }

    void setUp(Rect bounds, Point size, boolean generics, boolean sticks, boolean axis, boolean buttons);

}
