/*
 * Reads a four-axis pad whose report carries the sticks in bytes 0 to 3, a hat in the low nibble
 * of byte 5 and button bits in bytes 5 and 6. PadDriver handles the axes, the hat and the sync;
 * this class only says where each field lies.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(12)
public final class Bm0523Driver extends PadDriver {
    /**
     * Indices 8 to 11 are null because those bits are byte 5's low nibble, which setHat reads as
     * the hat instead of as buttons.
     */
    private static final KeyCode[] buttonMap = new KeyCode[]{KeyCode.BTN_Z, KeyCode.BTN_Y, KeyCode.BTN_L2, KeyCode.BTN_L1, KeyCode.BTN_R2, KeyCode.BTN_R1, null, null, null, null, null, null, KeyCode.BTN_X, KeyCode.BTN_B, KeyCode.BTN_A, KeyCode.BTN_C,};

    public static boolean isSupported(UsbDevice device) {
        return device.getProductId() == 0x2563 && device.getVendorId() == 0x0523;
    }

    public Bm0523Driver(UsbDevice usbDevice, UsbInterface usbInterface, int paket, UsbDeviceMonitor host) {
        super(usbDevice, usbInterface, paket, host);
        // The map holds no d-pad codes, so the d-pad bindings that setHat looks up are added here.
        gamepad.addBindings(DPAD_KEYS);
    }

    @Override
    public final void applyReport(byte[] report) {
        super.applyReport(report);
        setHat(report[5] & 0x0F);
    }

    @Override
    public final int getButtonBits(byte[] report) {
        // Byte 6 supplies bits 0 to 7, so its bit 0 drives BTN_Z.
        return (report[5] & 0xFF) << 8 | (report[6] & 0xFF);
    }

    @Override
    public final KeyCode[] getButtonMap() {
        return buttonMap;
    }

    @Override
    public final String getName() {
        return "usb_bm0523:";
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
        return buffer[2] & 0xFF;
    }

    @Override
    public final int parseStickRz(byte[] buffer) {
        return buffer[3] & 0xFF;
    }

    @Override
    public final int getRangeMin() {
        return 0;
    }

    @Override
    public final int getRangeMax() {
        return 0xFF;
    }
}
