/*
 * Base for pads with four axes and a hat. It builds X, Y, Z and RZ axes over the driver's range
 * and pairs them as X/Y and Z/RZ. After the button pass, onReport reads each stick through the
 * parse hooks. An axis fires an event only when its value changes, and a single SYN_REPORT follows
 * if any did. setHat turns a hat nibble into the four d-pad buttons and relies on those bindings
 * being registered by the subclass.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.input.AbsAxis2;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;

public abstract class PadDriver extends BaseDriver {
    protected static String TAG = PadDriver.class.getSimpleName();
    /**
     * The initialiser calls getRangeMin, getRangeMax and getCenter on the subclass before its
     * constructor body runs, so those overrides must return constants. With 0 and 255, the default
     * getCenter yields (0 + 255) / 2 = 127.
     */
    private Axis[] axises = new Axis[]{UsbGamepad.createAxis(gamepad, AxisCode.X, getRangeMin(), getRangeMax(), 32, getCenter(), false), UsbGamepad.createAxis(gamepad, AxisCode.Y, getRangeMin(), getRangeMax(), 32, getCenter(), false), UsbGamepad.createAxis(gamepad, AxisCode.Z, getRangeMin(), getRangeMax(), 32, getCenter(), false), UsbGamepad.createAxis(gamepad, AxisCode.RZ, getRangeMin(), getRangeMax(), 32, getCenter(), false),};
    private int hatState;

    public PadDriver(UsbDevice usbDevice, UsbInterface usbInterface, int paket, UsbDeviceMonitor host) {
        super(usbDevice, usbInterface, paket, host);
        gamepad.getConfiguration().getAxisPairs().add(new AxisPair(axises[0], axises[1]));
        gamepad.getConfiguration().getAxisPairs().add(new AxisPair(axises[2], axises[3]));
    }

    /**
     * Returns true if any of the four axes changed; onReport uses that to decide whether to send a
     * SYN_REPORT.
     */
    public boolean updateAxes(byte[] report) {
        int value;
        boolean changed = false;
        value = parseStickX(report);
        if (axises[0].value != value) {
            axises[0].value = value;
            host.deviceListener.onAxisEvent(axises[0].code, value, gamepad);
            changed = true;
        }
        value = parseStickY(report);
        if (axises[1].value != value) {
            axises[1].value = value;
            host.deviceListener.onAxisEvent(axises[1].code, value, gamepad);
            changed = true;
        }
        value = parseStickZ(report);
        if (axises[2].value != value) {
            axises[2].value = value;
            host.deviceListener.onAxisEvent(axises[2].code, value, gamepad);
            changed = true;
        }
        value = parseStickRz(report);
        if (axises[3].value != value) {
            axises[3].value = value;
            host.deviceListener.onAxisEvent(axises[3].code, value, gamepad);
            changed = true;
        }
        return changed;
    }

    public abstract int parseStickX(byte[] buffer);

    public abstract int parseStickY(byte[] buffer);

    public abstract int parseStickZ(byte[] buffer);

    public abstract int parseStickRz(byte[] buffer);

    public final boolean setAxisValue(AbsAxis2 axis, int value) {
        boolean changed = axis.value != value;
        if (changed) {
            axis.value = value;
            host.deviceListener.onAxisEvent(axis.code, value, gamepad);
        }
        return changed;
    }

    /**
     * Has the same side effect as setAxisValue: a changed value is stored and announced.
     */
    public final boolean isAxisActive(AbsAxis2 axis, int value) {
        return setAxisValue(axis, value);
    }

    @Override
    public final void onReport(byte[] report) {
        super.onReport(report);
        boolean syn = updateAxes(report);

        if (syn) {
            host.deviceListener.onSynEvent(SynCode.SYN_REPORT.code, gamepad);
        }
    }


    public final void setHat(int state) {
        // Repeated states are dropped, so a hat held in one position produces events only on its
        // first report.
        if (state == hatState) {
            return;
        }
        KeyBinding keyUp = gamepad.keys[KeyCode.DPAD_UP.code];
        KeyBinding keyDown = gamepad.keys[KeyCode.DPAD_DOWN.code];
        KeyBinding keyLeft = gamepad.keys[KeyCode.DPAD_LEFT.code];
        KeyBinding keyRight = gamepad.keys[KeyCode.DPAD_RIGHT.code];

        // hat position -> dpad bit mask (right, left, down, up)
        int d = InputLogger.codeMap[state];

        // Each call passes the masked bit itself, so a pressed up key gets value 8, down 4, left 2
        // and right 1, and 0 when released. setButton fires only when that value differs from the
        // stored one.
        setButton(d & (1 << 0), keyRight);
        setButton(d & (1 << 1), keyLeft);
        setButton(d & (1 << 2), keyDown);
        setButton(d & (1 << 3), keyUp);

        hatState = state;
    }
}
