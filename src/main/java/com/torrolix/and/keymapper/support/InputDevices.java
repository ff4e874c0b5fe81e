package com.torrolix.and.keymapper.support;

import java.util.Set;

/**
 * Input device names that get no touch component (R.array.input_device_touch_widget_ignore),
 * loaded once by DeviceDiscoveryManager on first use.
 */
public final class InputDevices {
    public static Set<String> deviceNames;
}
