/*
 * Mutable holder of a name, a screen rectangle and active and selected flags; selected starts
 * false and bounds is stored as passed.
 */
package com.torrolix.and.keymapper.domain.engine.region;

import android.graphics.Rect;

public final class NamedRegion {
    public Rect bounds;

    public boolean active;

    public String name;

    public boolean selected;

    public NamedRegion(String name, boolean active, Rect bounds) {
        this.name = name;
        this.active = active;
        this.bounds = bounds;
    }
}
