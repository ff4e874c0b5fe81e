/*
 * Relative-axis constants with a numeric code and an optional short label. fromCode scans for a
 * matching code and returns null when none matches; nameOf turns the result into a name, falling
 * back to "ND #" plus the number.
 */
package com.torrolix.and.keymapper.domain.input;

public enum RelAxis {

	// @formatter:off
    REL_X(0x00,"rX"),
    REL_Y(0x01,"rY"),
    REL_WHEEL(0x08,"rWh"),
    REL_HWHEEL(0x06,"rHw"),
    REL_Z(0x02,"rZ"),
    REL_RX(0x03,"rRX"),
    REL_RY(0x04,"rRY"),
    REL_RZ(0x05,"rRZ"),
    REL_DIAL(0x07,"rDi"),
    REL_MISC(0x09,"rMi"),
    /**
     * REL_MAX has no label, so getLabel returns "REL_MAX". All codes differ, so fromCode is
     * unambiguous.
     */
    REL_MAX(0x0f);

    public static String nameOf(int code) {
        RelAxis fromCode = RelAxis.fromCode(code);
        return fromCode != null ? fromCode.toString() + "" : "ND #" + code;
    }

    public static RelAxis fromCode(int code) {
        for (RelAxis a : RelAxis.values()) {
            if (a.code == code) return a;
        }
        return null;
    }
	
    public int code;
    private String label;

    RelAxis(int code) {
        this.code = code;
    }

	RelAxis(int code, String label) {
		this(code);
		this.label = label;
	}
    
    public final String getLabel() {
        return label != null ? label : toString();
    }
}
