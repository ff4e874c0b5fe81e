/*
 * Lists every operation mode a component can take. Each mode is tied to a string resource for its
 * shown name and to four flags: whether a loose lookup may return it, whether a strict one may,
 * whether it is touch-based and whether it is pointer-based. findByLocalizedName maps a shown name
 * back to a constant, filtering by the first two flags and remembering hits in one static map per
 * strictness. The remaining predicates group constants into families, such as those
 * updateCaptionButton tests to pick the detail shown in parentheses.
 */
package com.torrolix.and.keymapper.domain.input;

import android.content.Context;

import com.torrolix.and.keymapper.R;

import java.util.HashMap;
import java.util.Map;

public enum OperationMode {

	/**
	 * Stick modes: every constant from here to STICK_MULTITOUCH_DIRECT passes only strict lookups,
	 * with allowsPlainMode false and allowsSpecialMode true.
	 */
	STICK_JOYSTICK(R.string.key_mapper_component_stick_operation_mode_joystick_0, false, true,  false, true),
	STICK_DPAD(R.string.key_mapper_component_stick_operation_mode_dpad_0, false, true,  false, true),
	STICK_JOYSTICK_1(R.string.key_mapper_component_stick_operation_mode_joystick_1, false, true,  false, true),
	STICK_DPAD_1(R.string.key_mapper_component_stick_operation_mode_dpad_1, false, true,  false, true),
	STICK_JOYSTICK_2(R.string.key_mapper_component_stick_operation_mode_joystick_2, false, true,  false, true),
	STICK_DPAD_2(R.string.key_mapper_component_stick_operation_mode_dpad_2, false, true,  false, true),
	STICK_JOYSTICK_3(R.string.key_mapper_component_stick_operation_mode_joystick_3, false, true,  false, true),
	STICK_DPAD_3(R.string.key_mapper_component_stick_operation_mode_dpad_3, false, true,  false, true),
	STICK_MOUSE(R.string.key_mapper_component_stick_operation_mode_mouse, false, true,  false, true),
	STICK_WHEEL(R.string.key_mapper_component_stick_operation_mode_wheel, false, true,  false, true),
	STICK_KEY(R.string.key_mapper_component_stick_operation_mode_key, false, true,  false, true),
	STICK_TOUCH_PAD(R.string.key_mapper_component_stick_operation_mode_touch_pad, false, true,  true, true),

	STICK_TOUCH_SPLIT(R.string.key_mapper_component_stick_operation_mode_touch_split_four_one, false, true,   true, false),
	STICK_TOUCH_SPLIT_FOUR_TWO(R.string.key_mapper_component_stick_operation_mode_touch_split_four_two, false, true,  true, false),
	STICK_TOUCH_SPLIT_EIGHT(R.string.key_mapper_component_stick_operation_mode_touch_split_eight, false, true,  true, false),
	STICK_TOUCH_SPLIT_SLIDE(R.string.key_mapper_component_stick_operation_mode_touch_split_slide, false, true,  true, false),
	STICK_TOUCH_POINTER(R.string.key_mapper_component_stick_operation_mode_touch_pointer, false, true,  true, false),
	STICK_TOUCH_POINTER_CENTER(R.string.key_mapper_component_stick_operation_mode_touch_pointer_centering, false, true,  true, false),
	STICK_TOUCH_POINTER_CENTER_BOUND(R.string.key_mapper_component_stick_operation_mode_touch_pointer_centering_bound, false, true,  true, false),
	STICK_TOUCH_POINTER_CIRCULAR(R.string.key_mapper_component_stick_operation_mode_touch_pointer_circular, false, true,  true, false),
	STICK_TOUCH_ABSOLUTE(R.string.key_mapper_component_stick_operation_mode_touch_absolute, false, true,  true, false),

	STICK_TOUCH_SWIPE(R.string.key_mapper_component_stick_operation_mode_touch_swipe, false, true,  true, false),

	STICK_ORIENTATION_SENSOR(R.string.key_mapper_component_stick_orientation_sensor, false, true,  true, true),

	STICK_HYBRID_POINTER(R.string.key_mapper_component_combi_virtual_pointer, false, true,  true, true),
	STICK_MULTITOUCH_SYSTEM(R.string.key_mapper_component_combi_multitouch_system, false, true,  false, false),
	STICK_MULTITOUCH_DIRECT(R.string.key_mapper_component_combi_multitouch_direct, false, true,  false, false),


	/**
	 * Button modes down to BUTTON_VIRTUAL_POINTER_TOUCH pass only loose lookups; the BUTTON_TOUCH
	 * family, MUTE and the virtual pointer set touchBased.
	 */
	BUTTON_ANALOG(R.string.key_mapper_component_button_operation_mode_analog_0, true, false,   false, false),
	BUTTON_JOYSTICK(R.string.key_mapper_component_button_operation_mode_joystick_0, true, false,  false, false),
	BUTTON_JOYSTICK_AUTO(R.string.key_mapper_component_button_operation_mode_joystick_auto_0, true, false,  false, false),
	BUTTON_ANALOG_1(R.string.key_mapper_component_button_operation_mode_analog_1, true, false,    false, false),
	BUTTON_JOYSTICK_1(R.string.key_mapper_component_button_operation_mode_joystick_1, true, false,   false, false),
	BUTTON_JOYSTICK_AUTO_1(R.string.key_mapper_component_button_operation_mode_joystick_auto_1, true, false,  false, false),
	BUTTON_ANALOG_2(R.string.key_mapper_component_button_operation_mode_analog_2, true, false,   false, false),
	BUTTON_JOYSTICK_2(R.string.key_mapper_component_button_operation_mode_joystick_2, true, false,   false, false),
	BUTTON_JOYSTICK_AUTO_2(R.string.key_mapper_component_button_operation_mode_joystick_auto_2, true, false,   false, false),
	BUTTON_ANALOG_3(R.string.key_mapper_component_button_operation_mode_analog_3, true, false,   false, false),
	BUTTON_JOYSTICK_3(R.string.key_mapper_component_button_operation_mode_joystick_3, true, false,   false, false),
	BUTTON_JOYSTICK_AUTO_3(R.string.key_mapper_component_button_operation_mode_joystick_auto_3, true, false,   false, false),
	BUTTON_WHEEL_POSITIVE(R.string.key_mapper_component_button_operation_mode_wheel_positive, true, false,   false, false),
	BUTTON_WHEEL_NEGATIVE(R.string.key_mapper_component_button_operation_mode_wheel_negative, true, false,   false, false),
	BUTTON_MOUSE(R.string.key_mapper_component_button_operation_mode_mouse, true, false,   false, false),
	BUTTON_MOUSE_AUTO(R.string.key_mapper_component_button_operation_mode_mouse_auto, true, false,   false, false),
	BUTTON_KEY(R.string.key_mapper_component_button_operation_mode_key, true, false,   false, false),
	BUTTON_KEY_AUTO(R.string.key_mapper_component_button_operation_mode_key_auto, true, false,   false, false),
	BUTTON_FUNCTION(R.string.key_mapper_component_button_operation_mode_function, true, false,   false, false),
	BUTTON_TOUCH(R.string.key_mapper_component_button_operation_mode_touch, true, false,   true, false),
	BUTTON_TOUCH_AUTO(R.string.key_mapper_component_button_operation_mode_touch_auto, true, false,   true, false),
	BUTTON_TOUCH_SLIDE(R.string.key_mapper_component_button_operation_mode_touch_slide, true, false,   true, false),
	BUTTON_TOUCH_SLIDE_SEEKER(R.string.key_mapper_component_button_operation_mode_touch_slide_seeker, true, false,    true, false),
	BUTTON_TOUCH_SWIPE(R.string.key_mapper_component_button_operation_mode_touch_swipe, true, false,   true, false),
	BUTTON_TOUCH_SWIPE_DOUBLE(R.string.key_mapper_component_button_operation_mode_touch_swipe_double, true, false,   true, false),
	BUTTON_TOUCH_PINCH_IN(R.string.key_mapper_component_button_operation_mode_touch_pinch_in, true, false,   true, false),
	BUTTON_TOUCH_PINCH_OUT(R.string.key_mapper_component_button_operation_mode_touch_pinch_out, true, false,   true, false),


	MUTE(R.string.key_mapper_component_operation_mode_mute, true, false,   true, false),
	BUTTON_VIRTUAL_POINTER_TOUCH(R.string.key_mapper_component_single_virtual_touch, true, false,   true, false),


	/**
	 * Both DISABLED constants pass either kind of lookup. DISABLED is also what
	 * findByLocalizedName returns when no name matches.
	 */
	DISABLED(R.string.key_mapper_component_operation_mode_disabled, true, true,  false, false),
        DISABLED_HIDE(R.string.key_mapper_component_operation_mode_disabled_hide, true, true,  false, false);
	


	private static final String CLASS_NAME = OperationMode.class.getName();

	/**
	 * Lookup caches, one per strictness, keyed by the shown text alone. Entries are added on a hit
	 * and never removed, and misses are not stored, so an unknown name repeats the full scan on
	 * every call.
	 */
	private static Map<String, OperationMode> localizedCacheStrict = new HashMap<>();
	private static Map<String, OperationMode> localizedCacheLoose = new HashMap<>();

	/**
	 * Returns the first constant in declaration order whose localized name equals the text and
	 * whose flag suits the lookup: strict needs allowsSpecialMode and loose needs allowsPlainMode.
	 * E.g. the text of STICK_MOUSE found strictly gives STICK_MOUSE, while a loose lookup skips it
	 * and ends at DISABLED unless a button mode has the same text. A null or unmatched name also
	 * gives DISABLED.
	 */
	public static OperationMode findByLocalizedName(final String localizedName, boolean strict, Context context) {

		OperationMode result = null;

		if (strict) {
			result = localizedCacheStrict.get(localizedName);
			if (result != null) return result;
		} else {
			result = localizedCacheLoose.get(localizedName);
			if (result != null) return result;
		}


		for (OperationMode enumkey : OperationMode.values()) {
			// Each name is read through the resources, so an uncached lookup can fetch the string
			// of every constant.
			if (enumkey.getLocalizedName(context).equals(localizedName) && ((strict && enumkey.allowsSpecialMode) || (!strict &&  enumkey.allowsPlainMode))) {
				result = enumkey;

				if (strict) {
					localizedCacheStrict.put(localizedName, result);
				} else {
					localizedCacheLoose.put(localizedName, result);
				}

				break;
			}

		}

		if (result == null) {
			return OperationMode.DISABLED;
		}



        return result;
	}

	/**
	 * labelResId feeds getLocalizedName; allowsPlainMode and allowsSpecialMode are read only by
	 * findByLocalizedName.
	 */
	private int labelResId;
	private boolean allowsPlainMode;
    private boolean allowsSpecialMode;
    /**
     * Set only by the constructor. touchBased marks STICK_TOUCH_PAD through STICK_HYBRID_POINTER,
     * the BUTTON_TOUCH family, MUTE and BUTTON_VIRTUAL_POINTER_TOUCH. pointerBased marks
     * STICK_JOYSTICK through STICK_TOUCH_PAD, STICK_ORIENTATION_SENSOR and STICK_HYBRID_POINTER.
     */
    public boolean touchBased;
    public boolean pointerBased;

    /**
     * The argument order is name resource, allowsPlainMode, allowsSpecialMode, touchBased,
     * pointerBased, so the first two booleans decide which lookup can find the constant.
     */
    private OperationMode(int nameResId, boolean allowsPlainMode, boolean allowsSpecialMode, boolean touchBased, boolean pointerBased) {
		this.labelResId = nameResId;
		this.allowsPlainMode = allowsPlainMode;
        this.allowsSpecialMode = allowsSpecialMode;
        this.touchBased = touchBased;
        this.pointerBased = pointerBased;
	}

    /**
     * Reads the string from the context's resources on every call, so the result follows that
     * context's current locale.
     */
    public final String getLocalizedName(final Context context) {
		return context.getResources().getString(labelResId);
	}

    public final boolean isMouseButton() {
	    return BUTTON_MOUSE.equals(this) || BUTTON_MOUSE_AUTO.equals(this);
	}

	public final boolean isWheelButton() {
		return BUTTON_WHEEL_NEGATIVE.equals(this) || BUTTON_WHEEL_POSITIVE.equals(this);
	}

	/**
	 * BUTTON_FUNCTION counts as a key button here as well as in isFunction.
	 */
	public final boolean isKeyButton() {
		return BUTTON_KEY.equals(this) || BUTTON_KEY_AUTO.equals(this) || BUTTON_FUNCTION.equals(this);
	}

	public final boolean isJoystickButton() {
		return  BUTTON_JOYSTICK.equals(this) || BUTTON_JOYSTICK_AUTO.equals(this) ||
				BUTTON_JOYSTICK_1.equals(this) || BUTTON_JOYSTICK_AUTO_1.equals(this) ||
				BUTTON_JOYSTICK_2.equals(this) || BUTTON_JOYSTICK_AUTO_2.equals(this) ||
				BUTTON_JOYSTICK_3.equals(this) || BUTTON_JOYSTICK_AUTO_3.equals(this);
	}

	public final boolean isAnalogButton() {
		return BUTTON_ANALOG.equals(this) ||
				BUTTON_ANALOG_1.equals(this) || BUTTON_ANALOG_2.equals(this) ||
				BUTTON_ANALOG_3.equals(this);
	}

	/**
	 * STICK_KEY is grouped with the DPAD modes here.
	 */
	public final boolean isDpadStick() {
		return this.equals(STICK_KEY)  || this.equals(STICK_DPAD) || this.equals(STICK_DPAD_1) ||this.equals(STICK_DPAD_2) || this.equals(STICK_DPAD_3);
	}

	public final boolean isJoystickStick() {
		return this.equals(STICK_JOYSTICK)  || this.equals(STICK_JOYSTICK_1) ||this.equals(STICK_JOYSTICK_2) || this.equals(STICK_JOYSTICK_3);
	}

	/**
	 * The static checks that call equals on a constant (this one, isSlideTouch, isTouchBased and
	 * isFunction) return false for null. Those that call mode.equals, from isVirtualPointerTouch
	 * on, throw NullPointerException for null.
	 */
	public static boolean isSwipeTouch(OperationMode mode) {
		return BUTTON_TOUCH_SWIPE.equals(mode) || BUTTON_TOUCH_SWIPE_DOUBLE.equals(mode) || BUTTON_TOUCH_PINCH_IN.equals(mode) || BUTTON_TOUCH_PINCH_OUT.equals(mode);
	}
	public static boolean isSlideTouch(OperationMode mode) {
		return BUTTON_TOUCH_SLIDE.equals(mode) || BUTTON_TOUCH_SLIDE_SEEKER.equals(mode);
	}

	/**
	 * Covers only the BUTTON_TOUCH family and does not read the touchBased field. So MUTE,
	 * BUTTON_VIRTUAL_POINTER_TOUCH and the touch stick modes give false here.
	 */
	public static boolean isTouchBased(OperationMode mode) {
		return isSwipeTouch(mode) || isSlideTouch(mode) || BUTTON_TOUCH.equals(mode) || BUTTON_TOUCH_AUTO.equals(mode);
	}

	public static boolean isVirtualPointerTouch(OperationMode mode) {
		return mode.equals(BUTTON_VIRTUAL_POINTER_TOUCH);
	}

	public static boolean isFunction(OperationMode mode) {
		return BUTTON_FUNCTION.equals(mode);
	}

    public static boolean isSplitEight(OperationMode mode) {
        return mode.equals( STICK_TOUCH_SPLIT_EIGHT);
    }

    /**
     * STICK_TOUCH_SWIPE counts as split touch along with the four split modes, so the mode
     * isSwipeStick accepts is one of these.
     */
    public static boolean isSplitTouch(OperationMode mode) {
        return  mode.equals(STICK_TOUCH_SWIPE) || mode.equals(STICK_TOUCH_SPLIT) || mode.equals(STICK_TOUCH_SPLIT_FOUR_TWO) || mode.equals(STICK_TOUCH_SPLIT_SLIDE) || mode.equals(STICK_TOUCH_SPLIT_EIGHT);
    }

	public static boolean isSwipeStick(OperationMode mode) {
		return  mode.equals(STICK_TOUCH_SWIPE);
	}

	public static boolean isTouchPad(OperationMode mode) {
		return  mode.equals(STICK_TOUCH_PAD);
	}

	public static boolean isPointerCentering(OperationMode mode) {
        return  mode.equals(STICK_TOUCH_POINTER_CENTER) || mode.equals(STICK_TOUCH_POINTER_CENTER_BOUND);
	}

	/**
	 * Includes both centering modes through isPointerCentering.
	 */
	public static boolean isPointer(OperationMode mode) {
        return  mode.equals(STICK_TOUCH_POINTER) || mode.equals(STICK_TOUCH_POINTER_CIRCULAR) || isPointerCentering(mode);
	}

	public static boolean isAbsolute(OperationMode mode) {
		return  mode.equals(STICK_TOUCH_ABSOLUTE);
	}

    public static boolean isOrientationSensor(OperationMode mode) {
        return  mode.equals(STICK_ORIENTATION_SENSOR);
    }
}
