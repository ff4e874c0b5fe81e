package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.torrolix.and.keymapper.domain.engine.device.kernel.VirtualInputSetup;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.support.RootShell;

import java.util.ArrayList;

/**
 * The operation mode lists offered by KeyMapperComponentDialog, built once and kept: one for
 * buttons, one for sticks and one for extended sticks. Items are OperationMode localized names
 * (read back by OperationMode.findByLocalizedName); a mode that needs root, a virtual joystick or
 * an input setup that is missing is greyed out.
 */
public final class StickModeAdapters {
    public static ArrayAdapter<String> buttonModeAdapter;
    public static ArrayAdapter<String> stickModeAdapter;
    public static ArrayAdapter<String> extendedStickModeAdapter;

    public static void addMode(OperationMode mode, boolean enabled, ArrayAdapter adapter, ArrayList<Boolean> enabledModes, Context context) {
        enabledModes.add(enabled);
        adapter.add(mode.getLocalizedName(context));
    }

    /**
     * Same rules as the button list: variant N of a joystick or dpad mode needs root and more
     * than N virtual joysticks, mouse and wheel need root and an input setup, touch modes need
     * root. Extended sticks also offer the hybrid pointer and the multitouch modes.
     */
    public static ArrayAdapter<String> createStickModeAdapter(VirtualInputSetup inputSetup, boolean extended, Context context) {
        boolean rooted = RootShell.isRootAvailable(false);
        boolean hasInputSetup = inputSetup != null;
        int joystickCount = hasInputSetup ? VirtualInputSetup.getJoystickCount() : 0;
        ArrayList<Boolean> enabledModes = new ArrayList<Boolean>();
        ArrayAdapter<String> adapter = new OperationModeAdapter(context, enabledModes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addMode(OperationMode.STICK_JOYSTICK, rooted && joystickCount > 0, adapter, enabledModes, context);
        addMode(OperationMode.STICK_JOYSTICK_1, rooted && joystickCount > 1, adapter, enabledModes, context);
        addMode(OperationMode.STICK_JOYSTICK_2, rooted && joystickCount > 2, adapter, enabledModes, context);
        addMode(OperationMode.STICK_JOYSTICK_3, rooted && joystickCount > 3, adapter, enabledModes, context);
        addMode(OperationMode.STICK_DPAD, rooted && joystickCount > 0, adapter, enabledModes, context);
        addMode(OperationMode.STICK_DPAD_1, rooted && joystickCount > 1, adapter, enabledModes, context);
        addMode(OperationMode.STICK_DPAD_2, rooted && joystickCount > 2, adapter, enabledModes, context);
        addMode(OperationMode.STICK_DPAD_3, rooted && joystickCount > 3, adapter, enabledModes, context);
        addMode(OperationMode.STICK_KEY, true, adapter, enabledModes, context);
        addMode(OperationMode.STICK_MOUSE, rooted && hasInputSetup, adapter, enabledModes, context);
        addMode(OperationMode.STICK_WHEEL, rooted && hasInputSetup, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_PAD, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_SPLIT, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_SPLIT_FOUR_TWO, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_SPLIT_EIGHT, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_SPLIT_SLIDE, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_POINTER, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_POINTER_CENTER, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_POINTER_CENTER_BOUND, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_POINTER_CIRCULAR, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_ABSOLUTE, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_TOUCH_SWIPE, rooted, adapter, enabledModes, context);
        addMode(OperationMode.STICK_ORIENTATION_SENSOR, rooted, adapter, enabledModes, context);
        if (extended) {
            addMode(OperationMode.STICK_HYBRID_POINTER, rooted, adapter, enabledModes, context);
            addMode(OperationMode.STICK_MULTITOUCH_SYSTEM, rooted, adapter, enabledModes, context);
            addMode(OperationMode.STICK_MULTITOUCH_DIRECT, rooted, adapter, enabledModes, context);
        }
        addMode(OperationMode.DISABLED_HIDE, true, adapter, enabledModes, context);
        addMode(OperationMode.DISABLED, true, adapter, enabledModes, context);
        return adapter;
    }
}
