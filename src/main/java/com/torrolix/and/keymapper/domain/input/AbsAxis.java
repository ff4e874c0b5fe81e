/*
 * Absolute-axis identifiers that carry the numeric codes of the Linux evdev ABS_* events they are
 * named after; fromCode maps a raw code back to its constant.
 */
package com.torrolix.and.keymapper.domain.input;

public enum AbsAxis {
    ABS_X(0), ABS_Y(1), ABS_Z(2), ABS_RX(3), ABS_RY(4), ABS_RZ(5), ABS_MT_SLOT(0x2f), // 47
    ABS_MT_TOUCH_MAJOR(0x30), // 48
    ABS_MT_TOUCH_MINOR(0x31), // 49
    ABS_MT_WIDTH_MAJOR(0x32), // 50
    ABS_MT_WIDTH_MINOR(0x33), // 51
    ABS_MT_ORIENTATION(0x34), // 52
    ABS_MT_POSITION_X(0x35), // 53
    ABS_MT_POSITION_Y(0x36), // 54
    ABS_MT_TOOL_TYPE(0x37), // 55
    ABS_MT_BLOB_ID(0x38), // 56
    ABS_MT_TRACKING_ID(0x39), // 57
    ABS_MT_PRESSURE(0x3a), // 58
    ABS_MT_DISTANCE(0x3b), // 59
    ABS_MT_TOOL_X(0x3c), // 60
    ABS_MT_TOOL_Y(0x3d); // 61

    /**
     * Scans values() in declaration order and returns the first constant with that code. For
     * example 0x35 gives ABS_MT_POSITION_X, while an unlisted code such as 10 returns null.
     */
    public static AbsAxis fromCode(int code) {
        AbsAxis result = null;
        for (AbsAxis axis : AbsAxis.values()) {
            if (axis.code == code) {
                result = axis;
                break;
            }
        }

        return result;
    }

    int code;

    AbsAxis(int pCode) {
        code = pCode;
    }
}
