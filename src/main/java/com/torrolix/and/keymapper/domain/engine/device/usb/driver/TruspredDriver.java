/*
 * Drives a gamepad from its one listed vendor/product pair through PadDriver. Each report carries
 * four unsigned axis bytes (offsets 1 to 4) and a 16-bit button word built from bytes 5 and 6,
 * whose bits are named by buttonMap. The low nibble of byte 5 also serves as a hat value, which
 * applyReport forwards after the base handling; the constructor registers the d-pad bindings that
 * go with it.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class TruspredDriver extends PadDriver {
    protected static String TAG = TruspredDriver.class.getSimpleName();

    /**
     * Entries 0 to 15 line up with the 16 bits of the word from getButtonBits. Entries 8 to 11 are
     * null because those bits come from the low nibble of byte 5, which is read as the hat
     * instead.
     */
    private static final KeyCode[] buttonMap = new KeyCode[]{
            KeyCode.BTN_L2,     // 0
            KeyCode.BTN_R2,     // 1
            KeyCode.BTN_L1,     // 2
            KeyCode.BTN_R1,     // 3
            KeyCode.BTN_SELECT, // 4
            KeyCode.BTN_START,  // 5
            KeyCode.BTN_THUMBL, // 6
            KeyCode.BTN_THUMBR, // 7
            null,               // 8
            null,               // 9
            null,               // 10
            null,               // 11
            KeyCode.BTN_Y,      // 12
            KeyCode.BTN_B,      // 13
            KeyCode.BTN_A,      // 14
            KeyCode.BTN_X,      // 15
    };

    static int[][] deviceIds = {//VENDOR_ID, PRODUCT_ID
            {0x0810, 0x03},
    };

    /**
     * Matches on vendor and product id only, without looking at any interface; an unlisted device
     * gives false.
     */
    public static boolean isSupported(UsbDevice usbDevice) {
        boolean supported = false;
        for (int[] ids : deviceIds) {
            if (usbDevice.getProductId() == ids[1] && usbDevice.getVendorId() == ids[0]) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    public TruspredDriver(UsbDevice usbDevice, UsbInterface usbInterface, int interfaceNumber, UsbDeviceMonitor usbDeviceMonitor) {
        super(usbDevice, usbInterface, interfaceNumber, usbDeviceMonitor);
        baseDevice.addBindings(DPAD_KEYS);
    }

    @Override
    public final KeyCode[] closeConnection() {
        return buttonMap;
    }

    @Override
    public final int getButtonBits(byte[] report) {
        // Byte 5 is the high half and byte 6 the low half. Masking with 0xff stops sign extension,
        // so bytes 0x12 and 0x80 give 0x1280 rather than a negative number.
        return ((report[5] & 0xff) << 8) | (report[6] & 0xff);
    }

    @Override
    public final String getName() {
        return "usb_truspred:";
    }

    @Override
    public final int parseStickX(byte[] report) {
        // Axes are raw unsigned bytes, so each already spans the 0 to 255 range reported by
        // getMinValue and getMaxValue.
        return (report[3] & 0xff);
    }

    @Override
    public final int parseStickY(byte[] report) {
        return (report[4] & 0xff);
    }

    @Override
    public final int parseStickZ(byte[] report) {
        return (report[1] & 0xff) ;
    }

    @Override
    public final int parseStickRz(byte[] report) {
        return (report[2] & 0xff);
    }

    @Override
    public final int getMinValue() {
        return 0;
    }

    @Override
    public final int getMaxValue() {
        return 255;
    }

    @Override
    public final void applyReport(byte[] report) {
        super.applyReport(report);
        // Uses only bits 0 to 3 of byte 5, so 0x37 gives hat value 7.
        setHat(report[5] & 0x0f);
    }
}
