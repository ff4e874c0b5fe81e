/*
 * Callable that reapplies input devices for every device key the manager holds in inputsByDevice
 * at call time. It passes the watched key set along with the fixed flags false and true, and it
 * always returns null.
 */
package com.torrolix.and.keymapper.domain.calibration;

import java.util.Set;
import java.util.concurrent.Callable;

public final class MonitorCallable implements Callable {
    private final DeviceDiscoveryManager manager;
    private final Set keys;

    public MonitorCallable(final DeviceDiscoveryManager manager, final Set keys) {
        this.manager = manager;
        this.keys = keys;
    }

    @Override
    public final Object call() {
        manager.applyInputDevices(manager.inputsByDevice.keySet(), false, keys, true);
        return null;
    }
}
