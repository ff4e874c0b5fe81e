/*
 * Reads a two-axis, sixteen-button pad whose reports carry X in byte 0, Y in byte 1 and button
 * bits in bytes 2 and 3. Buttons go through the BaseDriver bit walk first. Then each axis byte is
 * compared with its stored value and only a change is reported. One SYN_REPORT follows when at
 * least one axis moved.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;

@TargetApi(12)
public class BerwayDriver extends BaseDriver {
    protected static String TAG = BerwayDriver.class.getSimpleName();
    private static final KeyCode[] buttonMap = new KeyCode[]{KeyCode.DPAD_LEFT, KeyCode.DPAD_RIGHT, KeyCode.BTN_L1, KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_R1, null, null, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y, KeyCode.BTN_X, KeyCode.BTN_START, KeyCode.BTN_SELECT, KeyCode.DPAD_UP, KeyCode.DPAD_DOWN,};

    /**
     * These initialisers run after the BaseDriver constructor returns, when gamepad already
     * exists, and before this constructor body adds the X/Y pair.
     */
    private Axis axisX = UsbGamepad.createAxis(gamepad, AxisCode.X, 0, 255, 32, 127, false);
    private Axis axisY = UsbGamepad.createAxis(gamepad, AxisCode.Y, 0, 255, 32, 127, false);

    public BerwayDriver(UsbDevice usbDevice, UsbInterface usbInterface, int paket, UsbDeviceMonitor host) {
        super(usbDevice, usbInterface, paket, host);
        gamepad.getConfiguration().getAxisPairs().add(new AxisPair(axisX, axisY));
    }

    @Override
    public final int getRangeMin() {
        return 0;
    }

    @Override
    public final int getRangeMax() {
        return 255;
    }

    @Override
    public final int getCenter() {
        return 127;
    }

    @Override
    public final void onReport(byte[] report) {
        super.onReport(report);
        boolean syn = false;

        InputLogger.logInputData(report, gamepad, 8);

        int value;

        // Masking with 0xFF gives the unsigned byte, so 0xFF reads as 255 rather than -1, matching
        // the 0 to 255 axis range.
        value = report[0] & 0xFF;
        if (axisX.value != value) {
            axisX.value = value;
            host.deviceListener.onAxisEvent(axisX.code, value, gamepad);
            syn = true;
        }

        value = report[1] & 0xFF;
        if (axisY.value != value) {
            axisY.value = value;
            host.deviceListener.onAxisEvent(axisY.code, value, gamepad);
            syn = true;
        }

        // Button changes alone send no SYN_REPORT; the sync follows only axis changes.
        if (syn) {
            host.deviceListener.onSynEvent(SynCode.SYN_REPORT.code, gamepad);
        }
    }

    @Override
    public final String getName() {
        return "usb_berway";
    }

    @Override
    public final KeyCode[] getButtonMap() {
        return buttonMap;
    }

    @Override
    public final int getButtonBits(byte[] report) {
        // Byte 2 is the high half: bytes 0x01 and 0x02 give 0x0102, which sets bit 1 (DPAD_RIGHT)
        // and bit 8 (BTN_A).
        return (report[2] & 0xFF) << 8 | report[3] & 0xFF;
    }


    public static boolean isSupported(UsbDevice device) {
        if (device.getProductId() == 0x201 && device.getVendorId() == 0x146b) {
            return true;
        }
        return false;
    }
}
