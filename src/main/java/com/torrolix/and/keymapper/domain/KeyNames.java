/*
 * Builds the string keys that name mappable controls, such as button and axis slots, and
 * precomputes the common ones as constants. TouchPositions uses the same keys to look up default
 * touch points.
 */
package com.torrolix.and.keymapper.domain;

import com.torrolix.and.keymapper.domain.input.KeyCode;

public final class KeyNames {
    /**
     * These constants are built by method calls at class load; for example AXES_0 is
     * "combi,axes:st0" and DPAD_2 is "combi,dpad:st2".
     */
    public static final String AXES_0 = axesKey(0);
    public static final String AXES_1 = axesKey(1);
    public static final String DPAD_0 = dpadKey(0);
    public static final String DPAD_1 = dpadKey(1);
    public static final String DPAD_2 = dpadKey(2);
    public static final String BUTTON_A = KeyNames.buttonKey(KeyCode.BTN_A);
    public static final String BUTTON_B = KeyNames.buttonKey(KeyCode.BTN_B);
    public static final String BUTTON_X = KeyNames.buttonKey(KeyCode.BTN_X);
    public static final String BUTTON_Y = KeyNames.buttonKey(KeyCode.BTN_Y);
    public static final String BUTTON_L1 = KeyNames.buttonKey(KeyCode.BTN_L1);
    public static final String BUTTON_R1 = KeyNames.buttonKey(KeyCode.BTN_R1);
    public static final String BUTTON_L2 = KeyNames.buttonKey(KeyCode.BTN_L2);
    public static final String BUTTON_R2 = KeyNames.buttonKey(KeyCode.BTN_R2);
    public static final String BUTTON_THUMBL = KeyNames.buttonKey(KeyCode.BTN_THUMBL);
    public static final String BUTTON_THUMBR = KeyNames.buttonKey(KeyCode.BTN_THUMBR);
    public static final String REL_0 = "combi,rels:re0";

    public static String axesKey(int i) {
        return "combi,axes:st" + i;
    }

    private static String dpadKey(int i) {
        return "combi,dpad:st" + i;
    }

    public static String buttonKey(KeyCode code) {
        // The text after the prefix is whatever KeyCode.toString() returns, so changing that
        // output changes every button key built here.
        return "single,button:" + code.toString();
    }

    public static String axesTouchKey(int i) {
        return "combi,axes,touch:" + i;
    }
}
