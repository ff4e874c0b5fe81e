/*
 * Named holder for a device's key bindings, axis pairs and macros. Each list is created on the
 * first getter call and the same list is returned after that, so callers such as
 * BaseDevice.addBinding add entries to it directly.
 */
package com.torrolix.and.keymapper.domain.input;

import java.util.ArrayList;
import java.util.List;

public class Profile {

    private String name;

    /**
     * Public and null until getBindings runs, so code that reads the field directly must allow for
     * null.
     */
    public List<KeyBinding> bindings;
    public boolean changed;
    public boolean dirty;
    public boolean enabled;
    private boolean active = true;
    private List<AxisPair> actions;
    private List<Macro> macros;

    public Profile(String pName) {
        name = pName;
    }

    public String getName() {
        return name;
    }

    public final List<AxisPair> getAxisPairs() {
        if (actions == null) {
            actions = new ArrayList<AxisPair>();
        }
        return actions;
    }

    public final List<KeyBinding> getBindings() {
        if (bindings == null) {
            bindings = new ArrayList<KeyBinding>();
        }
        return bindings;
    }

    public final List<Macro> getMacros() {
        if (macros == null) {
            macros = new ArrayList<Macro>();
        }
        return macros;
    }

    @Override
    public String toString() {
        // Uses the runtime class, so new Profile("Default") prints "Profile[Default]" and a
        // subclass prints its own class name instead.
        return this.getClass().getSimpleName() + "[" + getName() + "]";
    }
}
