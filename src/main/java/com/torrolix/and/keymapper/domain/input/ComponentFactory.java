package com.torrolix.and.keymapper.domain.input;

import android.graphics.Point;
import android.graphics.Rect;

public interface ComponentFactory {

	boolean isUsable( );

    void setUp(Rect bounds, Point size, boolean generics, boolean sticks, boolean axis, boolean buttons);

}
