package com.torrolix.and.keymapper.ui;

import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.RelAxis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The names a mapping can take, as stored in a component and offered by the pickers: key codes
 * (KeyCode names), "DEFAULT" (the device's own code or axis), the special functions (negative
 * action codes, see EngineFactory.createMappedAction), axes (AxisCode names) and wheel types
 * (RelAxis names). The array fields are caches filled by the callers.
 */
public final class KeyOptions {
    public static final String DEFAULT = "DEFAULT";
    public static List<String> orientationModeNames;
    public static String[] typeNameArray;
    public static String[] secondaryNameArray;
    public static String[] modeNameArray;
    public static String[] actionNameArray;
    public static String[] actionNameArrayB;

    /**
     * Special functions by name, with the action code EngineFactory builds them from.
     */
    private static final Map<String, Integer> specialCodes = new LinkedHashMap<String, Integer>();

    static {
        specialCodes.put("FUNCTION_EDITOR", -2);
        specialCodes.put("FUNCTION_PAUSE", -3);
        specialCodes.put("FUNCTION_SCREENSHOT", -4);
        specialCodes.put("FUNCTION_CAMERA_CAPTURE", -5);
        specialCodes.put("FUNCTION_META_TOGGLE", -6);
        specialCodes.put("FUNCTION_DEFAULT_PROFILE", -7);
        specialCodes.put("FUNCTION_SYSTEM_BAR", -8);
        specialCodes.put("FUNCTION_POWER", -9);
        specialCodes.put("FUNCTION_ORIENTATION", -20);
        specialCodes.put("FUNCTION_ORIENTATION_0", -21);
        specialCodes.put("FUNCTION_ORIENTATION_1", -22);
        specialCodes.put("FUNCTION_ORIENTATION_AUTO", -23);
        specialCodes.put("FUNCTION_RESOLUTION", -30);
        specialCodes.put("FUNCTION_POWER_MENU", -40);
        specialCodes.put("FUNCTION_TOOLBOX", -50);
    }

    /**
     * "DEFAULT", the special functions, then every key code.
     */
    public static List<String> getAllActionNames() {
        List<String> names = new ArrayList<String>();
        names.add(DEFAULT);
        names.addAll(specialCodes.keySet());
        for (KeyCode keyCode : KeyCode.values()) names.add(keyCode.toString());
        return names;
    }

    public static List<String> getSpecialKeyNames() {
        return new ArrayList<String>(specialCodes.keySet());
    }

    /**
     * Mappable keyboard keys (no joystick or mouse buttons).
     */
    public static List<String> getActionNames() {
        List<String> names = new ArrayList<String>();
        for (KeyCode keyCode : KeyCode.values()) {
            if (keyCode.isMappable && !keyCode.isToggle && !keyCode.isMouseButton) names.add(keyCode.toString());
        }
        return names;
    }

    public static String[] getActionNameArray() {
        List<String> names = getActionNames();
        return names.toArray(new String[names.size()]);
    }

    /**
     * Mouse buttons.
     */
    public static List<String> getSecondaryActionNames() {
        List<String> names = new ArrayList<String>();
        for (KeyCode keyCode : KeyCode.values()) {
            if (keyCode.isMouseButton) names.add(keyCode.toString());
        }
        return names;
    }

    /**
     * "DEFAULT" and the joystick buttons, as listed for a virtual joystick.
     */
    public static List<String> getMappingTargetNames() {
        List<String> names = new ArrayList<String>();
        names.add(DEFAULT);
        for (KeyCode keyCode : KeyCode.values()) {
            if (keyCode.isToggle) names.add(keyCode.toString());
        }
        return names;
    }

    /**
     * "DEFAULT" and every absolute axis.
     */
    public static List<String> getModeNames() {
        List<String> names = new ArrayList<String>();
        names.add(DEFAULT);
        for (AxisCode axisCode : AxisCode.values()) names.add(axisCode.toString());
        return names;
    }

    public static String[] getModeNameArray() {
        List<String> names = getModeNames();
        return names.toArray(new String[names.size()]);
    }

    /**
     * Wheel (relative axis) names.
     */
    public static List<String> getTypeNames() {
        List<String> names = new ArrayList<String>();
        for (RelAxis relAxis : RelAxis.values()) names.add(relAxis.toString());
        return names;
    }

    /**
     * Axis names followed by wheel names: every value an axis picker can hold.
     */
    public static List<String> getCombinedNames() {
        List<String> names = getModeNames();
        names.addAll(getTypeNames());
        return names;
    }

    /**
     * A key code name gives its code; "DEFAULT" gives -1 (the device's own code); a special
     * function its negative code; "ND #n" (KeyCode.nameOf of an unknown code) gives n. Anything
     * else gives -100, which builds no action.
     */
    public static int getActionCode(String name) {
        if (name == null) return -100;
        if (DEFAULT.equals(name)) return -1;
        Integer special = specialCodes.get(name);
        if (special != null) return special;
        if (name.startsWith("ND #")) {
            try {
                return Integer.parseInt(name.substring(4));
            } catch (NumberFormatException e) {
                return -100;
            }
        }
        try {
            return KeyCode.valueOf(name).code;
        } catch (IllegalArgumentException e) {
            return -100;
        }
    }

    /**
     * A missing name or "DEFAULT" gives the default; an unknown name throws
     * IllegalArgumentException.
     */
    public static RelAxis parseType(String name, RelAxis defaultAxis) {
        return name == null || DEFAULT.equals(name) ? defaultAxis : RelAxis.valueOf(name);
    }

    /**
     * A missing name or "DEFAULT" gives the device's own axis (defaultName); an unknown name
     * throws IllegalArgumentException.
     */
    public static AxisCode parseMode(String name, String defaultName) {
        return AxisCode.valueOf(name == null || DEFAULT.equals(name) ? defaultName : name);
    }

    /**
     * Throws IllegalArgumentException for a name that is no key code.
     */
    public static KeyCode parseAction(String name) {
        return KeyCode.valueOf(String.valueOf(name));
    }
}
