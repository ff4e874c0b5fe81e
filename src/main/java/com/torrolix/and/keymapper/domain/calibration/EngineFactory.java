package com.torrolix.and.keymapper.domain.calibration;

import android.content.Context;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.Theme;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.RelAxis;
import com.torrolix.and.keymapper.domain.engine.action.BaseEngine;
import com.torrolix.and.keymapper.domain.engine.action.PointAction;
import com.torrolix.and.keymapper.domain.engine.action.ResetBoundsStick;
import com.torrolix.and.keymapper.domain.engine.action.ClampStick;
import com.torrolix.and.keymapper.domain.engine.action.ClampBoundsStick;
import com.torrolix.and.keymapper.domain.engine.action.ClampPad;
import com.torrolix.and.keymapper.domain.engine.action.ClampPadBounds;
import com.torrolix.and.keymapper.domain.engine.action.CenteredDelayedCursor;
import com.torrolix.and.keymapper.domain.engine.action.OffsetDelayedCursor;
import com.torrolix.and.keymapper.domain.engine.action.WrapStick;
import com.torrolix.and.keymapper.domain.engine.action.WrapBoundsStick;
import com.torrolix.and.keymapper.domain.engine.action.EightWayStick;
import com.torrolix.and.keymapper.domain.engine.action.EightWayBoundsStick;
import com.torrolix.and.keymapper.domain.engine.action.FourWayBoundsStick;
import com.torrolix.and.keymapper.domain.engine.action.DPad;
import com.torrolix.and.keymapper.domain.engine.action.DualTouchStick;
import com.torrolix.and.keymapper.domain.engine.action.KeyPad;
import com.torrolix.and.keymapper.domain.engine.action.AnalogPointer;
import com.torrolix.and.keymapper.domain.engine.action.DelayedMove;
import com.torrolix.and.keymapper.domain.engine.action.PulseMove;
import com.torrolix.and.keymapper.domain.engine.action.MouseWheel;
import com.torrolix.and.keymapper.domain.engine.action.AnalogKeyPress;
import com.torrolix.and.keymapper.domain.engine.action.Screenshot;
import com.torrolix.and.keymapper.domain.engine.action.MapAction;
import com.torrolix.and.keymapper.domain.engine.action.PauseAction;
import com.torrolix.and.keymapper.domain.engine.action.ToggleAction;
import com.torrolix.and.keymapper.domain.engine.action.ShortcutAction;
import com.torrolix.and.keymapper.domain.engine.action.OrientationAction;
import com.torrolix.and.keymapper.domain.engine.action.PanelAction;
import com.torrolix.and.keymapper.domain.engine.action.BottomPanelAction;
import com.torrolix.and.keymapper.domain.engine.action.ResizeAction;
import com.torrolix.and.keymapper.domain.engine.action.BoxAction;
import com.torrolix.and.keymapper.domain.engine.action.TouchOverlayAction;
import com.torrolix.and.keymapper.domain.engine.action.MetaKeyToggle;
import com.torrolix.and.keymapper.domain.engine.action.KeyPressAction;
import com.torrolix.and.keymapper.domain.engine.action.RepeatKeyAction;
import com.torrolix.and.keymapper.domain.engine.action.RateKeyAction;
import com.torrolix.and.keymapper.domain.engine.action.AutofireRateKeyAction;
import com.torrolix.and.keymapper.domain.engine.action.AutofireRepeatKeyAction;
import com.torrolix.and.keymapper.domain.engine.action.TimedKeyAction;
import com.torrolix.and.keymapper.domain.engine.action.MuteAction;
import com.torrolix.and.keymapper.domain.engine.action.MouseWheelDown;
import com.torrolix.and.keymapper.domain.engine.action.MouseWheelUp;
import com.torrolix.and.keymapper.domain.engine.action.Control;
import com.torrolix.and.keymapper.domain.engine.action.AnalogAction;
import com.torrolix.and.keymapper.domain.engine.action.StickAnalogAction;
import com.torrolix.and.keymapper.domain.engine.action.HatFirstAction;
import com.torrolix.and.keymapper.domain.engine.action.HatSecondAction;
import com.torrolix.and.keymapper.domain.engine.action.DpadAction;
import com.torrolix.and.keymapper.domain.engine.action.MouseAction;
import com.torrolix.and.keymapper.domain.engine.action.TouchAction;
import com.torrolix.and.keymapper.domain.engine.action.SwipeAction;
import com.torrolix.and.keymapper.domain.engine.action.CenteredCursor;
import com.torrolix.and.keymapper.domain.engine.action.OffsetCursor;
import com.torrolix.and.keymapper.domain.engine.action.AxisStick;
import com.torrolix.and.keymapper.domain.engine.action.AxisStickWithWarning;
import com.torrolix.and.keymapper.domain.engine.action.RelativeAxis;
import com.torrolix.and.keymapper.domain.engine.action.CompositeAction;
import com.torrolix.and.keymapper.domain.engine.action.SlideTouch;
import com.torrolix.and.keymapper.domain.engine.action.PointerTouch;
import com.torrolix.and.keymapper.domain.engine.action.TouchKeyDevice;
import com.torrolix.and.keymapper.ui.KeyOptions;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

/**
 * Builds input-mapping Control instances from a mapping and its devices. Every factory returns
 * null for a null device. Static factories hold no state; the instance methods additionally update
 * instanceCount.
 */
public class EngineFactory {

    private static final String TAG = EngineFactory.class.getSimpleName();

    public int instanceCount = 0;

    /**
     * Non-joystick bindings are always allowed. Joystick bindings need the power-map feature
     * enabled.
     */
    public static boolean isPowerMapAllowed(KeyMapperComponent mapping) {
        return !mapping.isJoystickBinding() || AppSettings.isFeatureEnabled("product_tincorekeymapper_power_map");
    }

    /**
     * Builds the action for a key mapping from the code returned by KeyOptions.getActionCode.
     * Returns null when inputDevice is null or the code is unrecognised. axisAction is passed
     * through unchanged to the key-press actions.
     */
    public static Control createMappedAction(KeyMapperComponent mapping, InputSource2 inputDevice, InputSource2 outputDevice, KeyMapperService service, char axisAction) {
        BaseEngine result = null;

        if (inputDevice != null) {
            int keyActionCode = KeyOptions.getActionCode(mapping.keyCode);
            // Non-negative codes are plain keys, negative codes select special functions
            if (keyActionCode >= 0) {
                // When the "setup_net_sream_system_keys" setting is on, key events are always sent
                // through the input device. When it is off, only primary codes go to the output
                // device.
                if (AppSettings.getBoolean("setup_net_sream_system_keys", false) ? false : KeyCode.isPrimaryCode(keyActionCode)) {
                    result = new KeyPressAction(keyActionCode, outputDevice, mapping.binding, axisAction);
                } else {
                    result = new KeyPressAction(keyActionCode, inputDevice, mapping.binding, axisAction);
                }
            } else if (keyActionCode == -1) {
                // Code -1 forwards the device's own native key code rather than a remapped one,
                // under the same device-selection rule as plain keys.
                int nativeKeyCode = mapping.device.code;
                if (AppSettings.getBoolean("setup_net_sream_system_keys", false) ? false : KeyCode.isPrimaryCode(nativeKeyCode)) {
                    result = new KeyPressAction(nativeKeyCode, outputDevice, mapping.binding, axisAction);
                } else {
                    result = new KeyPressAction(nativeKeyCode, inputDevice, mapping.binding, axisAction);
                }
            } else if (keyActionCode == -2) {
                result = new MapAction(service, outputDevice, mapping.binding);
            } else if (keyActionCode == -3) {
                result = new PauseAction(service, outputDevice, mapping.binding);
            } else if (keyActionCode == -7) {
                result = new ToggleAction(service, outputDevice, mapping.binding);
            } else if (keyActionCode == -8) {
                result = new TouchOverlayAction(service, outputDevice, mapping.binding);
            } else if (keyActionCode == -5) {
                result = new Screenshot(service, mapping.binding);
            } else if (keyActionCode == -6) {
                result = new MetaKeyToggle(service, mapping.binding);
            } else if (keyActionCode == -9) {
                // Code -9 always emits the power key code through the input device, whatever the
                // mapping's own key code is.
                result = new TimedKeyAction(KeyCode.POWER.code, inputDevice, mapping.binding, axisAction);
            } else if (keyActionCode == -20) {
                result = new PanelAction(service, mapping.binding);
            } else if (keyActionCode == -30) {
                result = new ResizeAction(service, mapping.binding);
            } else if (keyActionCode == -21) {
                // Codes -21, -22 and -23 map to the orientation arguments 0, 1 and -1
                // respectively.
                result = new OrientationAction(0, service, mapping.binding);
            } else if (keyActionCode == -22) {
                result = new OrientationAction(1, service, mapping.binding);
            } else if (keyActionCode == -23) {
                result = new OrientationAction(-1, service, mapping.binding);
            } else if (keyActionCode == -50) {
                result = new BoxAction(service, mapping.binding);
            } else if (keyActionCode == -40) {
                result = new BottomPanelAction(service, mapping.binding);
            } else if (keyActionCode == -4 && AppSettings.isFeatureEnabled("product_tincorekeymapper_function_screenshot")) {
                result = new ShortcutAction(service, mapping.binding);
            }
        }
        return result;
    }

    /**
     * Returns null for a joystick binding when power mapping is not enabled. The same device
     * serves as both input and output, with axisAction 'J'.
     */
    public static Control createDefaultAction(KeyMapperComponent mapping, InputSource2 device, KeyMapperService service) {
        return !isPowerMapAllowed(mapping) ? null : createMappedAction(mapping, device, device, service, 'J');
    }

    /**
     * Same as the default path, but with a separate injected output device, axisAction 'K', and no
     * power-map check.
     */
    public static Control createKeyAction(KeyMapperComponent mapping, InputSource2 inputDevice, InputSource2 injectedDevice, KeyMapperService service) {
        return createMappedAction(mapping, inputDevice, injectedDevice, service, 'K');
    }

    public static Control createBasicAction(KeyMapperComponent mapping, InputSource2 inputDevice) {
        return new MuteAction(inputDevice, mapping.binding);
    }

    public static Control createDefaultAutofireAction(KeyMapperComponent mapping, InputSource2 inputDevice, KeyMapperService service) {
        return createAutofireAction(mapping, inputDevice, 'J', service);
    }

    /**
     * Only non-negative action codes produce an action. Special negative codes and a null device
     * return null. Axis bindings get a rate-based action, and all other bindings get a
     * repeat-based one.
     */
    public static Control createAutofireAction(KeyMapperComponent mapping, InputSource2 device, char axisAction, Context context) {
        BaseEngine result = null;

        if (device != null) {
            int keyActionCode = KeyOptions.getActionCode(mapping.keyCode);

            if (keyActionCode >= 0) {
                result = createRepeatAction(keyActionCode, mapping, device, axisAction, context);
            }
        }
        return result;
    }

    /**
     * With the autofire feature enabled, the plain rate/repeat actions are used. Without it, the
     * Autofire variants are built and receive the context.
     */
    private static BaseEngine createRepeatAction(int keyActionCode, KeyMapperComponent mapping, InputSource2 device, char axisAction, Context context) {
        if (AppSettings.isFeatureEnabled("product_tincorekeymapper_autofire")) {
            return (mapping.binding instanceof Axis)
                    ? new RateKeyAction(keyActionCode, mapping.opacity, device, mapping.binding, axisAction)
                    : new RepeatKeyAction(keyActionCode, mapping.opacity, device, mapping.binding, axisAction);
        }
        return (mapping.binding instanceof Axis)
                ? new AutofireRateKeyAction(keyActionCode, mapping.opacity, device, mapping.binding, axisAction, context)
                : new AutofireRepeatKeyAction(keyActionCode, mapping.opacity, device, mapping.binding, axisAction, context);
    }

    /**
     * Touch autofire: the key autofire actions, under the same feature switch and usage limit,
     * with their presses turned into touches at the control's point. The key code plays no part.
     */
    public static Control createAutofireTouchAction(KeyMapperComponent mapping, InputSource2 device, Context context) {
        return (device == null) ? null : createRepeatAction(0, mapping, new TouchKeyDevice(mapping.posX, mapping.posY, device), 'T', context);
    }

    public static Control createPressAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        return (device == null) ? null : new MouseAction(mapping.padding, debug, touchIndic, isAdjust, device, mapping.binding);
    }

    public static Control createWheelAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        Control result;
        if (device == null) {
            result = null;
        } else {


            RelAxis horizontalAxis;
            RelAxis verticalAxis;
            // Both parses share one catch, so a failure in either one resets both axes. For
            // example, a valid tooltip combined with a bad summary still ends up as REL_HWHEEL and
            // REL_WHEEL.
            try {
                horizontalAxis = KeyOptions.parseType(mapping.tooltip, RelAxis.REL_HWHEEL);
                verticalAxis = KeyOptions.parseType(mapping.summary, RelAxis.REL_WHEEL);
            } catch (Exception ignore) {
                // Fall back to the default wheel axes
                horizontalAxis = RelAxis.REL_HWHEEL;
                verticalAxis = RelAxis.REL_WHEEL;
            }

            result = new MouseWheel(horizontalAxis, verticalAxis, mapping.padding, debug, touchIndic, isAdjust, device, mapping.binding);
        }
        return result;
    }

    public static Control createDirectionalAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, int axisNumber, InputSource2 device, OverlayController controller) {
        // Odd axis numbers select the second hat and all others the first. For example, 3 gives
        // HatSecondAction, 4 gives HatFirstAction, and -1 gives HatFirstAction, because -1 % 2 is
        // -1 in Java.
        return (device == null) ? null : (axisNumber % 2 == 1) ? new HatSecondAction(mapping.padding, debug, touchIndic, isAdjust, device, mapping.binding, controller) : new HatFirstAction(mapping.padding, debug, touchIndic, isAdjust, device, mapping.binding, controller);
    }

    public static Control createServiceAction(KeyMapperComponent renderer, InputSource2 device, OverlayController controller, KeyMapperService service) {
        return (device == null) ? null : new SwipeAction(device, renderer.binding, controller, service);
    }

    public static Control createTypedAction(KeyMapperComponent mapping, InputSource2 device, OverlayController controller) {
        return (device == null) ? null : new TouchAction(device, mapping.binding, controller);
    }

    /**
     * Slide (times 0) or swipes (times 1 or 2) of a button, from the control's point to its
     * secondary button's, which sits offsetX, offsetY from it. A slide moves at the speed setting
     * (0..50); a swipe goes the whole way in one move.
     */
    public static Control createSlideAction(KeyMapperComponent mapping, int times, InputSource2 device) {
        int step = times > 0 ? Integer.MAX_VALUE : BaseEngine.scaleByTable(mapping.cornerSize, Theme.sensitivityLevels);
        return (device == null) ? null : new SlideTouch(mapping.posX, mapping.posY, mapping.posX + mapping.offsetX, mapping.posY + mapping.offsetY,
                step, times, device, mapping.binding);
    }

    /**
     * Pinch: two touches, one on the secondary button's point and one mirrored about the control's
     * point, that close on the control's point (in) or open out from it (out), then lift.
     */
    public static Control createPinchAction(KeyMapperComponent mapping, boolean in, InputSource2 device) {
        int x = mapping.posX;
        int y = mapping.posY;
        int dx = mapping.offsetX;
        int dy = mapping.offsetY;
        return (device == null) ? null : in
                ? new CompositeAction(new SlideTouch(x + dx, y + dy, x, y, Integer.MAX_VALUE, 1, device, mapping.binding),
                        new SlideTouch(x - dx, y - dy, x, y, Integer.MAX_VALUE, 1, device, mapping.binding))
                : new CompositeAction(new SlideTouch(x, y, x + dx, y + dy, Integer.MAX_VALUE, 1, device, mapping.binding),
                        new SlideTouch(x, y, x - dx, y - dy, Integer.MAX_VALUE, 1, device, mapping.binding));
    }

    public static Control createPointerTouchAction(KeyMapperComponent mapping, InputSource2 device) {
        return (device == null) ? null : new PointerTouch(device, mapping.binding);
    }

    public static Control createOrientationAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device, Context context) {
        Control result;
        // Only kernel input devices can supply the sensor axes. Any other device, or null, shows a
        // toast and returns null.
        if (device == null || !(device instanceof KernelInputDevice)) {
            Toasts.showToast(R.string.not_supported_orientation_sensor_found_toast);
            result = null;
        } else {
            // Devices with absolute axes get an axis stick and others a relative axis. When the
            // orientation-sensor feature is off, the WithWarning variant is built and receives the
            // context.
            result = (((KernelInputDevice) device).kernelState.hasAbsoluteAxes())
                    ? (!AppSettings.isFeatureEnabled("product_tincorekeymapper_stick_orientation_sensor"))
                        ? new AxisStickWithWarning(debug, touchIndic, isAdjust, device, mapping.binding, context)
                        : new AxisStick(debug, touchIndic, isAdjust, device, mapping.binding)

                    : (! AppSettings.isFeatureEnabled("product_tincorekeymapper_stick_orientation_sensor"))
                        ? new com.torrolix.and.keymapper.domain.engine.action.RelativeAxisWithWarning(debug, touchIndic, isAdjust, device, mapping.binding, context)
                        : new RelativeAxis(debug, touchIndic, isAdjust, device, mapping.binding);
        }
        return result;
    }

    public static Control createAnalogStickAction(KeyMapperComponent mapping, boolean isSwipe, boolean isAdjust, boolean isReset, InputSource2 device, Context context, char axisAction) {
        Control result;
        if (device == null) {
            result = null;
        } else {


            AxisCode xAxisCode;
            AxisCode yAxisCode;
            // A failure in either parse resets both codes to X and Y, even if the other one
            // parsed.
            try {
                xAxisCode = KeyOptions.parseMode(mapping.tooltip, mapping.touchId);
                yAxisCode = KeyOptions.parseMode(mapping.summary, mapping.extraId);

            } catch (Exception ignore) {
                // Fall back to the default stick axes
                xAxisCode = AxisCode.X;
                yAxisCode = AxisCode.Y;
            }

            // When the analog-stick feature is off, StickAnalogAction is used and receives the
            // context. When it is on, AnalogAction is built without one.
            result = (! AppSettings.isFeatureEnabled("product_tincorekeymapper_stick_analog"))
                    ? new StickAnalogAction(xAxisCode, yAxisCode, isSwipe, isAdjust, isReset, device, mapping.binding, context, axisAction)
                    : new AnalogAction(xAxisCode, yAxisCode, isSwipe, isAdjust, isReset, device, mapping.binding, axisAction);
        }
        return result;
    }

    public static Control createAnalogAxisAction(KeyMapperComponent renderer, InputSource2 device, Context context, char axisAction) {
        Control result;
        if (device == null) {
            result = null;
        } else {

            AxisCode code;
            try {
                // Any parse failure falls back to BRAKE.
                code = KeyOptions.parseMode(renderer.tooltip, renderer.touchId);
            } catch (Exception ignore) {
                // Fall back to the default axis
                code = AxisCode.BRAKE;
            }

            // The feature switch works as in the stick case: when the feature is off, the
            // context-taking AnalogKeyPress is chosen.
            result = (!AppSettings.isFeatureEnabled("product_tincorekeymapper_stick_analog"))
                    ? new AnalogKeyPress(code, device, renderer.binding, context, axisAction)
                    : new  com.torrolix.and.keymapper.domain.engine.action.KeyPress(code, device, renderer.binding, axisAction);
        }
        return result;
    }

    public static Control createWheelUpAction(KeyMapperComponent renderer, InputSource2 device) {
        Control result;
        if (device == null) {
            result = null;
        } else {
            RelAxis axis;
            try {
                // Any parse failure falls back to the vertical wheel axis.
                axis = KeyOptions.parseType(renderer.tooltip, RelAxis.REL_WHEEL);
            } catch (Exception ignore) {
                // Fall back to the default wheel axis
                axis = RelAxis.REL_WHEEL;
            }
            result = new MouseWheelUp(axis, device, renderer.binding);
        }
        return result;
    }

    public static Control createWheelDownAction(KeyMapperComponent renderer, InputSource2 device) {
        Control result;
        if (device == null) {
            result = null;
        } else {
            RelAxis axis;
            try {
                // Any parse failure falls back to the vertical wheel axis.
                axis = KeyOptions.parseType(renderer.tooltip, RelAxis.REL_WHEEL);
            } catch (Exception ignore) {
                // Fall back to the default wheel axis
                axis = RelAxis.REL_WHEEL;
            }
            result = new MouseWheelDown(axis, device, renderer.binding);
        }
        return result;
    }

    public static Control createDpad(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device, char axisAction) {
        // Delegates unchanged. isAdjust arrives as isExperimentalMode.
        return createDpadAction(mapping, debug, touchIndic, isAdjust, device, axisAction);
    }

    /**
     * Each direction is parsed independently, so one bad key code only replaces that direction
     * with its DPAD default. Only IllegalArgumentException is caught; other exceptions propagate
     * to the caller.
     */
    public static Control createDpadAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isExperimentalMode, InputSource2 device, char axisAction) {
        DpadAction result;
        if (device == null) {
            result = null;
        } else {

            KeyCode upKeyCode;
            try {
                upKeyCode = KeyOptions.parseAction(mapping.up.keyCode);
            } catch (IllegalArgumentException ignore) {
                // Fall back to the default direction keys
                upKeyCode = KeyCode.DPAD_UP;
            }

            KeyCode downKeyCode;
            try {
                downKeyCode = KeyOptions.parseAction(mapping.down.keyCode);
            } catch (IllegalArgumentException ignore) {
                downKeyCode = KeyCode.DPAD_DOWN;
            }

            KeyCode leftKeyCode;
            try {
                leftKeyCode = KeyOptions.parseAction(mapping.left.keyCode);
            } catch (IllegalArgumentException ignore) {
                leftKeyCode = KeyCode.DPAD_LEFT;
            }

            KeyCode rightKeyCode;
            try {
                rightKeyCode = KeyOptions.parseAction(mapping.right.keyCode);
            } catch (IllegalArgumentException ignore) {
                rightKeyCode = KeyCode.DPAD_RIGHT;
            }

            result = new DpadAction(upKeyCode, downKeyCode, leftKeyCode, rightKeyCode, debug, touchIndic, isExperimentalMode, device, mapping.binding, axisAction);
        }
        return result;
    }

    /**
     * In bounds mode the cursor is offset-based and is not counted. Otherwise a centered cursor is
     * built and instanceCount grows by one.
     */
    public final Control createButtonAction(KeyMapperComponent mapping, int numberAxis, int axisValue, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            result = new OffsetCursor(mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY, numberAxis, axisValue,
                    debug, touchIndic, isAdjust, device, mapping.binding);
        } else {
            // instanceCount counts only actions built outside bounds mode. Every non-bounds branch
            // of the point-action factories increments it, and resetCount sets it back to 0.
            instanceCount++;
            result = new  CenteredCursor(mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY, numberAxis, axisValue,
                    debug, touchIndic, isAdjust, device, mapping.binding);
        }
        return result;
    }

    /**
     * Touch-point mode of a button: the touch goes down at the button's own position while it is
     * pressed and lifts on release. The bounds split and the count follow createButtonAction.
     */
    public final Control createPointAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            result = new OffsetCursor(mapping.posX, mapping.posY, mapping.posX, mapping.posY, 0, 0, debug, touchIndic, isAdjust, device, mapping.binding);
        } else {
            instanceCount++;
            result = new CenteredCursor(mapping.posX, mapping.posY, mapping.posX, mapping.posY, 0, 0, debug, touchIndic, isAdjust, device, mapping.binding);
        }
        return result;
    }

    public final Control createTriggerAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else {
            // The mapping's deadZone is passed on as the stick's custom type.
            int customType = mapping.deadZone;
            if (device.isSynthetic()) {
                // The bounds variant is anchored on mapping.center and also takes cornerSize. The
                // non-bounds variant uses the mapping's own posX and posY instead.
                result = new ClampBoundsStick(mapping.center.posX, mapping.center.posY, mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY,
                        mapping.padding, debug, touchIndic, isAdjust, customType, mapping.cornerSize, device, mapping.binding);
            } else {
                instanceCount++;
                result = new ClampStick(mapping.posX, mapping.posY, mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY,
                        mapping.padding, debug, touchIndic, isAdjust, device, mapping.binding, customType);
            }


        }
        return result;
    }

    /**
     * Clears the count of non-bounds-mode actions created since the last reset.
     */
    public final void resetCount() {
        instanceCount = 0;
    }

    public final Control createTouchAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            // The bounds variant takes deadZone before cornerSize. The non-bounds variant takes
            // deadZone as its final argument.
            result = new WrapBoundsStick(mapping.center.posX, mapping.center.posY, mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY,
                    mapping.padding, debug, touchIndic, isAdjust, mapping.deadZone, mapping.cornerSize, device, mapping.binding);
        } else {
            instanceCount++;
            result = new WrapStick(mapping.posX, mapping.posY, mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY,
                    mapping.padding, debug, touchIndic, isAdjust, device, mapping.binding, mapping.deadZone);
        }

        return result;
    }

    /**
     * Each of the four directions passes its posX, posY and x/y offsets in up, down, left,
     * right order. Both variants take the same argument list.
     */
    public final Control createQuadAxisAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            result = new PulseMove(mapping.up.posX, mapping.up.posY, mapping.up.offsetX, mapping.up.offsetY,
                    mapping.down.posX, mapping.down.posY, mapping.down.offsetX, mapping.down.offsetY,
                    mapping.left.posX, mapping.left.posY, mapping.left.offsetX, mapping.left.offsetY,
                    mapping.right.posX, mapping.right.posY, mapping.right.offsetX, mapping.right.offsetY,
                    debug, touchIndic, isAdjust, mapping.deadZone, device, mapping.binding);
        } else {
            instanceCount++;
            result = new DelayedMove(mapping.up.posX, mapping.up.posY, mapping.up.offsetX, mapping.up.offsetY,
                    mapping.down.posX, mapping.down.posY, mapping.down.offsetX, mapping.down.offsetY,
                    mapping.left.posX, mapping.left.posY, mapping.left.offsetX, mapping.left.offsetY,
                    mapping.right.posX, mapping.right.posY, mapping.right.offsetX, mapping.right.offsetY,
                    debug, touchIndic, isAdjust, mapping.deadZone, device, mapping.binding);
        }
        return result;
    }

    public final Control createTwoAxisAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            // This follows the same center-anchored versus view-anchored split as the clamp and
            // wrap sticks.
            result = new ResetBoundsStick(mapping.center.posX, mapping.center.posY, mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY,
                    mapping.padding, debug, touchIndic, isAdjust, mapping.deadZone, mapping.cornerSize, device, mapping.binding);
        } else {
            instanceCount++;
            result = new com.torrolix.and.keymapper.domain.engine.action.ResetStick(mapping.posX, mapping.posY, mapping.topLeft.posX, mapping.topLeft.posY,
                    mapping.bottomRight.posX, mapping.bottomRight.posY, mapping.padding, debug, touchIndic,
                    isAdjust, device, mapping.binding, mapping.deadZone);
        }
        return result;
    }

    /**
     * Touch-pad mode of a stick: built like createTriggerAction (the bounds variant anchored on
     * mapping.center, the other on the control's own position), but the pad keeps the touch where
     * the last hold left it.
     */
    public final Control createPadAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            result = new ClampPadBounds(mapping.center.posX, mapping.center.posY, mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY,
                    mapping.padding, debug, touchIndic, isAdjust, mapping.deadZone, mapping.cornerSize, device, mapping.binding);
        } else {
            instanceCount++;
            result = new ClampPad(mapping.posX, mapping.posY, mapping.topLeft.posX, mapping.topLeft.posY, mapping.bottomRight.posX, mapping.bottomRight.posY,
                    mapping.padding, debug, touchIndic, isAdjust, device, mapping.binding, mapping.deadZone);
        }
        return result;
    }

    /**
     * Centering pointer: the touch goes down at the range centre and follows the stick across the
     * range once deadZone frames have passed. The bounds split and the count follow
     * createButtonAction.
     */
    public final Control createCenteringAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        int width = mapping.bottomRight.posX - mapping.topLeft.posX;
        int height = mapping.bottomRight.posY - mapping.topLeft.posY;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            result = new OffsetDelayedCursor(mapping.center.posX, mapping.center.posY, width, height, debug, touchIndic, isAdjust, mapping.deadZone, device, mapping.binding);
        } else {
            instanceCount++;
            result = new CenteredDelayedCursor(mapping.center.posX, mapping.center.posY, width, height, debug, touchIndic, isAdjust, mapping.deadZone, device, mapping.binding);
        }
        return result;
    }

    /**
     * The four directional points are passed in up, down, left, right order. Bounds mode selects
     * FourWayBoundsStick; otherwise a counted FourWayStick is built.
     */
    public final Control createQuadDirectionAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            result = new FourWayBoundsStick(mapping.up.posX, mapping.up.posY, mapping.down.posX, mapping.down.posY, mapping.left.posX, mapping.left.posY,
                    mapping.right.posX, mapping.right.posY, debug, touchIndic, isAdjust, device, mapping.binding);
        } else {
            instanceCount++;
            result = new  com.torrolix.and.keymapper.domain.engine.action.FourWayStick(mapping.up.posX, mapping.up.posY, mapping.down.posX, mapping.down.posY, mapping.left.posX, mapping.left.posY,
                    mapping.right.posX, mapping.right.posY, debug, touchIndic, isAdjust, device, mapping.binding);
        }
        return result;
    }

    /**
     * The four directional points are passed in up, down, left, right order. Bounds mode selects
     * DualTouchStick; otherwise a counted DPad is built.
     */
    public final Control createQuadKeyAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            result = new DualTouchStick(mapping.up.posX, mapping.up.posY, mapping.down.posX, mapping.down.posY, mapping.left.posX, mapping.left.posY,
                    mapping.right.posX, mapping.right.posY, debug, touchIndic, isAdjust, device, mapping.binding);
        } else {
            instanceCount++;
            result = new  DPad(mapping.up.posX, mapping.up.posY, mapping.down.posX, mapping.down.posY, mapping.left.posX, mapping.left.posY,
                    mapping.right.posX, mapping.right.posY, debug, touchIndic, isAdjust, device, mapping.binding);
        }
        return result;
    }

    /**
     * The four directional points are passed in up, down, left, right order. Bounds mode selects
     * AnalogPointer; otherwise a counted KeyPad is built.
     */
    public final Control createQuadPressAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        }else if (device.isSynthetic()) {
            result = new AnalogPointer(mapping.up.posX, mapping.up.posY, mapping.down.posX, mapping.down.posY, mapping.left.posX, mapping.left.posY,
                    mapping.right.posX, mapping.right.posY, debug, touchIndic, isAdjust, device, mapping.binding);
        } else {
            instanceCount++;
            result = new  KeyPad(mapping.up.posX, mapping.up.posY, mapping.down.posX, mapping.down.posY, mapping.left.posX, mapping.left.posY,
                    mapping.right.posX, mapping.right.posY, debug, touchIndic, isAdjust, device, mapping.binding);
        }
        return result;
    }

    /**
     * The eight points are passed as the four cardinals and then the diagonals: up-left, up-right,
     * down-left, down-right.
     */
    public final Control createHatSwitchAction(KeyMapperComponent mapping, boolean debug, boolean touchIndic, boolean isAdjust, InputSource2 device) {
        PointAction result;
        if (device == null) {
            result = null;
        } else if (device.isSynthetic()) {
            result = new EightWayBoundsStick(mapping.up.posX, mapping.up.posY, mapping.down.posX, mapping.down.posY, mapping.left.posX, mapping.left.posY,
                    mapping.right.posX, mapping.right.posY, mapping.upLeft.posX, mapping.upLeft.posY, mapping.upRight.posX, mapping.upRight.posY,
                    mapping.downLeft.posX, mapping.downLeft.posY, mapping.downRight.posX, mapping.downRight.posY,
                    debug, touchIndic, isAdjust, device, mapping.binding);
        } else {
            instanceCount++;
            result = new  EightWayStick(mapping.up.posX, mapping.up.posY, mapping.down.posX, mapping.down.posY, mapping.left.posX, mapping.left.posY,
                    mapping.right.posX, mapping.right.posY, mapping.upLeft.posX, mapping.upLeft.posY, mapping.upRight.posX, mapping.upRight.posY,
                    mapping.downLeft.posX, mapping.downLeft.posY, mapping.downRight.posX, mapping.downRight.posY,
                    debug, touchIndic, isAdjust, device, mapping.binding);
        }
        return result;
    }

}
