/*
 * Reads a four-axis pad whose right stick shifts by one byte depending on the frame. When byte 7
 * is 0x20 or above, Z and RZ are read from bytes 2 and 3; otherwise they come from bytes 3 and 4.
 * Buttons come from bytes 5 and 6 and the hat from byte 5's low nibble, both decoded through
 * BaseDriver and PadDriver.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(12)
public final class DrrijDriver extends PadDriver {
    /**
     * Byte 6 gives indices 0 to 7 and byte 5's high nibble gives indices 12 to 15. Indices 8 to 11
     * stay null because byte 5's low nibble is the hat.
     */
    private static final KeyCode[] buttonMap = new KeyCode[]{KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null, null, null, null, KeyCode.BTN_X, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y,};
    private static final KeyCode[] buttonMapAlt = new KeyCode[]{KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null, null, null, null, KeyCode.BTN_B, KeyCode.BTN_A, KeyCode.BTN_X, KeyCode.BTN_Y,};

    public static boolean isSupported(UsbDevice device) {
        return device.getProductId() == 0x06 && device.getVendorId() == 0x79;
    }

    /**
     * Example: byte 7 = 0x30 selects bytes 2 and 3 for Z and RZ, while 0x1F selects bytes 3 and 4.
     */
    private static boolean isExtendedFrame(byte[] buffer) {
        return (buffer[7] & 0xFF) >= 0x20;
    }

    public DrrijDriver(UsbDevice usbDevice, UsbInterface usbInterface, int paket, UsbDeviceMonitor host) {
        super(usbDevice, usbInterface, paket, host);
        // setHat needs d-pad bindings that the button map lacks.
        gamepad.addBindings(DPAD_KEYS);
    }

    @Override
    public final int getRangeMax() {
        return 255;
    }

    @Override
    public final int getRangeMin() {
        return 0;
    }

    @Override
    public final KeyCode[] getButtonMap() {
        return buttonMap;
    }

    @Override
    public final int getButtonBits(byte[] data) {
        return ((data[5] & 0xFF) << 8 | (data[6] & 0xFF));
    }

    @Override
    public final String getName() {
        return "usb_drrij:";
    }

    @Override
    public final int parseStickX(byte[] buffer) {
        return buffer[0] & 0xFF;
    }

    @Override
    public final int parseStickY(byte[] buffer) {
        return buffer[1] & 0xFF;
    }

    @Override
    public final int parseStickZ(byte[] buffer) {
        return isExtendedFrame(buffer) ? buffer[2] & 0xFF : buffer[3] & 0xFF;
    }

    @Override
    public final int parseStickRz(byte[] buffer) {
        return isExtendedFrame(buffer) ? buffer[3] & 0xFF : buffer[4] & 0xFF;
    }

    @Override
    public final void applyReport(byte[] report) {
        super.applyReport(report);
        setHat(report[5] & 0x0F);
    }
}
