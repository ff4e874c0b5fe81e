package com.torrolix.and.keymapper.domain.input;

/**
 * Absolute axis codes matching the Linux input ABS_* values. The constant names are written into
 * saved profiles, so they must not change. index equals code: both index the device's axis table.
 * Names that other device drivers use for the same code (ABS_X, AXIS_X, PRIMARY, DEFAULT, SLIDER,
 * ...) are aliases of the constant with that code, so fromCode and toString always give the
 * constant.
 */
public enum AxisCode {

	// @formatter:off
    X(0x00),
    Y(0x01),
    Z(0x02),
    RX(0x03),
    RY(0x04),
    RZ(0x05),
    THROTTLE(0x06,"Th"),
    RUDDER(0x07,"Ru"),
    WHEEL(0x08,"Wh"),
    GAS(0x09,"Ga",KeyCode.BTN_R2,null,null),
    BRAKE(0x0a,"Br",KeyCode.BTN_L2,null,null),
    HAT_X(0x10,"HX",null,KeyCode.DPAD_LEFT,KeyCode.DPAD_RIGHT),
    HAT_Y(0x11,"HY",null,KeyCode.DPAD_UP,KeyCode.DPAD_DOWN),
    HAT_1X(0x12,"H1X"),
    HAT_1Y(0x13,"H1Y"),
    HAT_2X(0x14,"H2X"),
    HAT_2Y(0x15,"H2Y"),
    HAT_3X(0x16,"H3X"),
    HAT_3Y(0x17,"H3Y"),
    PRESSURE(0x18,"Pr"),
    TILT_X(0x1a,"TX"),
    TILT_Y(0x1b,"TY"),
    /**
     * HID reports its extra axes as MISC, MISC+1, ... MISC7 is 0x2e, the last code before the
     * multitouch ones.
     */
    MISC(0x28,"M1"),
    MISC2(0x29,"M2"),
    MISC3(0x2a,"M3"),
    MISC4(0x2b,"M4"),
    MISC5(0x2c,"M5"),
    MISC6(0x2d,"M6"),
    MISC7(0x2e,"M7"),
    SLOT_MT(0x2f),
    TOUCH_MAJOR_MT(0x30),
    TOUCH_MINOR_MT(0x31),
    WIDTH_MAJOR_MT(0x32),
    WIDTH_MINOR_MT(0x33),
    ORIENTATION_MT(0x34),
    X_MT(0x35),
    Y_MT(0x36),
    TOOL_TYPE_MT(0x37),
    BLOB_ID_MT(0x38),
    TRACKING_ID_MT(0x39),
    PRESSURE_MT(0x3a),
    DISTANCE_MT(0x3b),
    TOOL_X_MT(0x3c),
    TOOL_Y_MT(0x3d),
    /**
     * The first code after the multitouch ones.
     */
    MISC8(0x3e,"M8");
    // @formatter:on

    public static final AxisCode ABS_X = X;
    public static final AxisCode ABS_Y = Y;
    public static final AxisCode ABS_Z = Z;
    public static final AxisCode AXIS_X = X;
    public static final AxisCode AXIS_Y = Y;
    public static final AxisCode AXIS_Z = Z;
    /**
     * A mouse has no primary (X) absolute axis.
     */
    public static final AxisCode PRIMARY = X;
    /**
     * The axes whose range is used when the output device lacks the requested one.
     */
    public static final AxisCode DEFAULT = X;
    public static final AxisCode DEFAULT_X = X;
    public static final AxisCode DEFAULT_Y = Y;
    /**
     * HID reports a slider as the throttle axis.
     */
    public static final AxisCode SLIDER = THROTTLE;

    public static String nameOf(int code) {
        AxisCode fromCode = AxisCode.fromCode(code);
        return fromCode != null ? fromCode.toString() : "ND #" + code;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static AxisCode fromCode(int code) {
        for (AxisCode a : AxisCode.values()) {
            if (a.code == code) return a;
        }
        return null;
    }

    public final int code;
    public final int index;
    private final String label;
    /**
     * The key a digital axis stands for, or null.
     */
    public final KeyCode buttonKey;
    /**
     * The keys the negative and positive halves of the axis stand for, or null.
     */
    public final KeyCode negativeKey;
    public final KeyCode positiveKey;

    AxisCode(int code) {
        this(code, null);
    }

    AxisCode(int code, String label) {
        this(code, label, null, null, null);
    }

    AxisCode(int code, String label, KeyCode buttonKey, KeyCode negativeKey, KeyCode positiveKey) {
        this.code = code;
        this.index = code;
        this.label = label;
        this.buttonKey = buttonKey;
        this.negativeKey = negativeKey;
        this.positiveKey = positiveKey;
    }

    /**
     * Never null. With no label it falls back to the name, e.g. X gives "X".
     */
    public final String getLabel() {
        return label != null ? label : toString();
    }
}
