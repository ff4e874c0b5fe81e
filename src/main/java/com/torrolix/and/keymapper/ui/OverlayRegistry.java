package com.torrolix.and.keymapper.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay views added while the service runs; forgotten when it stops.
 */
public final class OverlayRegistry {
    public static final List<View> overlays = new ArrayList<View>();

    public static void clear() {
        overlays.clear();
    }
}
