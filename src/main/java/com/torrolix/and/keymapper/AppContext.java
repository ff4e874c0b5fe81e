package com.torrolix.and.keymapper;

/**
 * Sensitivity bounds used by the component settings, as the Theme defines them.
 */
public final class AppContext {
    public static final int defaultSensitivity = Theme.defaultSensitivity;
    public static final int maxSensitivity = Theme.maxSensitivity;
}
