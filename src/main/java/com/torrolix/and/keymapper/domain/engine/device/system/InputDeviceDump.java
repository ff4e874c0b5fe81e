/*
 * Writes a plain-text section listing every input device the platform reports, for diagnostic
 * dumps.
 */
package com.torrolix.and.keymapper.domain.engine.device.system;

import android.content.Context;
import android.view.InputDevice;

public class InputDeviceDump {
    static final String TAG = InputDeviceDump.class.getSimpleName();
    public Context context;

    public InputDeviceDump(Context context) {
        this.context = context;
    }

    public static void reset() { }

    public static void appendInputDevices(StringBuilder sb) {
        sb.append("\n\n\t Android input\n");
        sb.append("----------------------------------------------------\n");
        // A device removed between getDeviceIds and getDevice yields null, which StringBuilder
        // appends as null.
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            sb.append("\n\t").append(device);
        }
        sb.append("\n");
    }
}
