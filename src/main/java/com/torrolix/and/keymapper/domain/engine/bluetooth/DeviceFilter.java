/*
 * Derives per-device behaviour flags for kernel input devices from user settings, attached-device
 * lists and name matches, and decides whether a device should be managed. The methods read and
 * write fields only on the device passed in, except that detectVirtualByList keeps a static name
 * list loaded from resources on first use. isManageable reads the multiTouch flag that
 * detectVirtualByList sets, and the key editable flags that key setup assigns.
 */
package com.torrolix.and.keymapper.domain.engine.bluetooth;

import android.content.Context;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.ClickMode;
import com.torrolix.and.keymapper.domain.input.DeviceType;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.support.AppSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DeviceFilter {
    static final String TAG = DeviceFilter.class.getSimpleName();

    // Device name fragments loaded from R.array.input_device_virtual
    private static Set<String> virtualDeviceNames;

    /**
     * For gamepads, merge mode is STANDARD only when the setting allows it and either a hat axis
     * is missing or a hat axis is active or hidden, while the other three flags are forced false.
     * Other device types take all four flags straight from settings, each defaulting to true.
     */
    public static void setupMergeFlags(KernelInputDevice device) {
        AppSettings.getPreferences();

        if (DeviceType.GAMEPAD.equals(device.type)) {
            // The hasAbsAxis checks come first, so getAxis is reached only when both hat axes
            // exist. A missing axis short-circuits the whole expression to true.
            boolean keyGamepadMerged = (!device.hasAbsAxis(AxisCode.HAT_X) || !device.hasAbsAxis(AxisCode.HAT_Y) || device.getAxis(AxisCode.HAT_X).active || device.getAxis(AxisCode.HAT_Y).active || device.getAxis(AxisCode.HAT_X).hidden || device.getAxis(AxisCode.HAT_Y).hidden);
            device.mode = AppSettings.getBoolean2("setup_device_key_merge_udlr", true) && keyGamepadMerged ? ClickMode.STANDARD : ClickMode.NONE;
            device.autoRepeat = false;
            device.valid = false;
            device.pointer = false;
        } else {
            device.mode = AppSettings.getBoolean2("setup_device_key_merge_udlr", true) ? ClickMode.STANDARD : ClickMode.NONE;
            device.autoRepeat = AppSettings.getBoolean2("setup_device_key_merge_ikjl", true);
            device.valid = AppSettings.getBoolean2("setup_device_key_merge_wsad", true);
            device.pointer = AppSettings.getBoolean2("setup_device_key_merge_numeric", true);
        }
    }

    /**
     * Grabbed devices are always marked active. Otherwise a device becomes active when its id,
     * uppercased with the US locale, contains any attached-device id, so those ids match only when
     * they are uppercase too. A device that matches nothing keeps its previous active value.
     */
    public static void markVirtualByName(KernelInputDevice device, Context context) {
        if (device.isGrabbed()) {
            device.active = true;
        }
        Set<String> devicemulti = BluetoothDevices.getAttachedDevices(context);
        String devId = device.getId().toUpperCase(Locale.US);
        for (String id : devicemulti) {
            if (devId.contains(id)) {
                device.active = true;
                break;
            }
        }
    }

    /**
     * A null name changes nothing. The resource list is read into the static set on the first call
     * with a name and is reused for the life of the loaded class.
     */
    public static void detectVirtualByList(String name, KernelInputDevice device, Context context) {
        if (name != null) {
            if (virtualDeviceNames == null) {
                String[] nameArray = context.getResources().getStringArray(R.array.input_device_virtual);
                virtualDeviceNames = new HashSet<>(Arrays.asList(nameArray));
            }

            for (String str : virtualDeviceNames) {
                if (name.contains(str)) {//Use contains instead of equals
                    device.multiTouch = true;
                    break;
                }
            }

            // Five exact names also set multiTouch, but only together with a specific bus value.
            // The same name on a different bus is not affected by these checks.
            if (name.equals("NVIDIA Corporation NVIDIA Controller v01.01") && device.bus == 6) {
                device.multiTouch = true;
            } else if (name.equals("Sony PLAYSTATION(R)3 Controller") && device.bus == 27) {
                device.multiTouch = true;
            } else if (name.equals("Xbox 360 Wireless Receiver") && device.bus == 27) {
                device.multiTouch = true;
            } else if (name.equals("Moga Pro HID") && device.bus == 27) {
                device.multiTouch = true;
            } else if (name.equals("OUYA Game Controller") && device.bus == 27) {
                device.multiTouch = true;
            }
        }
    }

    //Determine if some device should be mangeable or not (depending on type and preferences)
    public static boolean isManageable(KernelInputDevice device, boolean contextualConfiguration, boolean allowMultitouchKeyCombo) {
        // Multi-touch devices depend only on allowMultitouchKeyCombo, and without contextual
        // configuration every other device is rejected. After that, keyboards and relative devices
        // each need their own setting to be on.
        boolean manageable;
        if (device.multiTouch) {
            manageable = allowMultitouchKeyCombo;
        } else if (!contextualConfiguration) {
            manageable = false;
        } else {
            if (device.isKeyboard() && !AppSettings.getBoolean2("setup_pointer_device_enable", true)) {
                manageable = false;
                new StringBuilder("isInputDeviceWrapperManageable NO because pointer not enabled ").append(device);
            } else if (device.isRelative() && !AppSettings.getPreferences().getBoolean("setup_touch_key_combo_device_enable", true)) {
                manageable = false;
                new StringBuilder("isInputDeviceWrapperManageable NO because multitouchkeycombo  not enabled ").append(device);
            } else {
                // Sorts the device's non-editable keys into primary and other keys, and stops once
                // both kinds are seen. Every KeyCode's slot in device.keys must be filled, since
                // its editable field is read without a null check.
                boolean hasSystemKeyDetected = false;
                boolean hasNonSystemKeyDetected = false;
                for (KeyCode keyCode : KeyCode.values()) {
                    if (!device.keys[keyCode.code].editable) {
                        if (keyCode.isPrimary) {
                            hasSystemKeyDetected = true;
                        } else {
                            hasNonSystemKeyDetected = true;
                        }
                    }

                    if (hasSystemKeyDetected && hasNonSystemKeyDetected) {
                        break;
                    }
                }

                // A device whose only fixed keys are primary is rejected when the power device
                // setting is off. A device with no fixed keys at all passes this test.
                if (hasSystemKeyDetected && !hasNonSystemKeyDetected && !AppSettings.getBoolean2("setup_power_device_enable", true)) {
                    manageable = false;
                    new StringBuilder("isInputDeviceWrapperManageable NO because is system only ").append(device);
                } else if (BluetoothDevices.matchesIds4607_13128(device) && !DeviceType.GAMEPAD.equals(device.type)) {
                    manageable = false;
                } else {
                    manageable = true;
                }
            }
        }
        return manageable;
    }
}
