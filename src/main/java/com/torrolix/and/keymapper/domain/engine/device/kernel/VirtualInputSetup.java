package com.torrolix.and.keymapper.domain.engine.device.kernel;

import android.content.Context;
import android.util.DisplayMetrics;

import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.Profile;
import com.torrolix.and.keymapper.domain.input.RelAxis;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;

/**
 * Creates the app's uinput output devices: the multitouch screen torrolix_mt, the keyboard
 * torrolix_kb, the mouse torrolix_ms and four joysticks torrolix_js0..3. The kernel scan then finds
 * them like any other input node, and the engine writes its output to them.
 */
public class VirtualInputSetup {
    public static final String MULTITOUCH = "torrolix_mt";
    public static final String KEYBOARD = "torrolix_kb";
    public static final String MOUSE = "torrolix_ms";
    public static final String JOYSTICK = "torrolix_js";

    /** The driver profile KernelDeviceManager gives the virtual multitouch device. */
    public static Profile multitouchDevice = new Profile(MULTITOUCH);

    private static boolean available;
    private static int joystickCount;

    public Context owner;
    public boolean discovering;

    public VirtualInputSetup(Context owner) {
        this.owner = owner;
    }

    /**
     * Run once after the app was installed or updated: the virtual devices of an older version are
     * destroyed, so startDiscovery creates them anew, and the version is recorded for
     * DeviceInfo's version check.
     */
    public static void initialize(Context context) {
        InputDeviceNativeDelegate.destroyMt();
        InputDeviceNativeDelegate.destroyKeyboard();
        InputDeviceNativeDelegate.destroyMouse();
        InputDeviceNativeDelegate.destroyUinputJoystick0();
        InputDeviceNativeDelegate.destroyUinputJoystick1();
        InputDeviceNativeDelegate.destroyUinputJoystick2();
        InputDeviceNativeDelegate.destroyUinputJoystick3();
        available = false;
        joystickCount = 0;
        AppSettings.setString("input_device_virtual_version", DeviceInfo.getVersionName(context));
    }

    /**
     * True once the virtual multitouch device exists.
     */
    public static boolean isAvailable() {
        return available;
    }

    public static int getJoystickCount() {
        return joystickCount;
    }

    /**
     * Creates the virtual devices that do not exist yet. The touch surface takes the screen size
     * in landscape: its axis maxima are the width and height, which AxisSetup reads as the
     * surface size, so a screen point maps onto the same device point.
     */
    public void startDiscovery() {
        discovering = true;
        try {
            DisplayMetrics metrics = owner.getResources().getDisplayMetrics();
            int width = Math.max(metrics.widthPixels, metrics.heightPixels);
            int height = Math.min(metrics.widthPixels, metrics.heightPixels);
            available = InputDeviceNativeDelegate.createUinputDevice(MULTITOUCH, new int[]{KeyCode.BTN_TOUCH.code}, null, new int[]{
                    AxisCode.SLOT_MT.code, 0, 0, 9, 0, 0, 0,
                    AxisCode.TRACKING_ID_MT.code, 0, 0, 65535, 0, 0, 0,
                    AxisCode.X_MT.code, 0, 0, width, 0, 0, 0,
                    AxisCode.Y_MT.code, 0, 0, height, 0, 0, 0}) >= 0;

            int[] keys = new int[248];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = i + 1;
            }
            InputDeviceNativeDelegate.createUinputDevice(KEYBOARD, keys, null, null);

            InputDeviceNativeDelegate.createUinputDevice(MOUSE, new int[]{KeyCode.BTN_MOUSE.code, KeyCode.BTN_RIGHT.code, KeyCode.BTN_MIDDLE.code},
                    new int[]{RelAxis.REL_X.code, RelAxis.REL_Y.code, RelAxis.REL_HWHEEL.code, RelAxis.REL_WHEEL.code}, null);

            int[] buttons = new int[KeyCode.BTN_THUMBR.code - KeyCode.BTN_A.code + 1];
            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = KeyCode.BTN_A.code + i;
            }
            int[] axes = {
                    AxisCode.X.code, 0, -32768, 32767, 16, 128, 0,
                    AxisCode.Y.code, 0, -32768, 32767, 16, 128, 0,
                    AxisCode.Z.code, 0, -32768, 32767, 16, 128, 0,
                    AxisCode.RX.code, 0, -32768, 32767, 16, 128, 0,
                    AxisCode.RY.code, 0, -32768, 32767, 16, 128, 0,
                    AxisCode.RZ.code, 0, -32768, 32767, 16, 128, 0,
                    AxisCode.GAS.code, 0, 0, 255, 0, 0, 0,
                    AxisCode.BRAKE.code, 0, 0, 255, 0, 0, 0,
                    AxisCode.HAT_X.code, 0, -1, 1, 0, 0, 0,
                    AxisCode.HAT_Y.code, 0, -1, 1, 0, 0, 0};
            int count = 0;
            for (int i = 0; i < 4; i++) {
                if (InputDeviceNativeDelegate.createUinputDevice(JOYSTICK + i, buttons, null, axes) >= 0) {
                    count++;
                }
            }
            joystickCount = count;
        } finally {
            discovering = false;
        }
    }
}
