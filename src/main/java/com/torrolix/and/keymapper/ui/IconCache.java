package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons kept while the service runs, keyed by name; cleared when it stops.
 */
public final class IconCache {
    public static final Map<String, Drawable> icons = new HashMap<String, Drawable>();

    public static void clear(Context context) {
        icons.clear();
    }
}
