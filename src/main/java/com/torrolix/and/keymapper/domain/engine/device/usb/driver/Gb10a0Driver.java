/*
 * Reads a pad whose buttons come from bytes 5 and 6 and whose d-pad is an analog stick in bytes 3
 * and 4. Threshold checks turn that stick into four digital d-pad buttons. applyReport runs the
 * BaseDriver bit walk first and then both stick conversions, so each report updates all buttons
 * and directions.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(12)
public class Gb10a0Driver extends BaseDriver {
    protected static String TAG = Gb10a0Driver.class.getSimpleName();
    /**
     * Indices 8 to 11 map to byte 5's low nibble and are left null, so those bits never fire.
     */
    private static final KeyCode[] buttonMap = new KeyCode[]{KeyCode.BTN_X, KeyCode.BTN_Z, KeyCode.BTN_C, KeyCode.BTN_Y, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_R1, KeyCode.BTN_R2, null, null, null, null, KeyCode.BTN_B, KeyCode.BTN_A, KeyCode.BTN_L1, KeyCode.BTN_L2,};

    private KeyBinding stickLeftA;
    private KeyBinding stickLeftB;
    private KeyBinding stickRightA;
    private KeyBinding stickRightB;

    public static boolean isSupported(UsbDevice usbDevice) {
        if (usbDevice.getProductId() == 0x07 && usbDevice.getVendorId() == 0x0810) {
            return true;
        }
        return false;
    }

    @Override
    public final KeyCode[] getButtonMap() {
        return buttonMap;
    }

    @Override
    public final int getButtonBits(byte[] data) {
        return (data[5] & 0xFF) << 8 | data[6] & 0xFF;
    }

    @Override
    public final String getName() {
        return "usb_gb10a0:";
    }

    @Override
    public final void applyReport(byte[] report) {
        super.applyReport(report);

        applyStick(3, stickLeftA, stickLeftB, report);
        applyStick(4, stickRightA, stickRightB, report);
    }

    // turns an analog axis byte into two digital buttons with a dead zone around the center
    private void applyStick(int offset, KeyBinding a, KeyBinding b, byte[] buffer) {
        // Example for byte 3: 200 is above 0x89 (137), so DPAD_RIGHT goes to 1 and DPAD_LEFT to 0.
        // 64 is below 0x75 (117), so DPAD_LEFT is pressed. Values 117 through 137 release both.
        int value = (buffer[offset] & 0xFF);

        if (value > 0x89) {
            setButton(0, a);
            setButton(1, b);
        } else if (value < 0x75) {
            setButton(1, a);
            setButton(0, b);
        } else {
            setButton(0, a);
            setButton(0, b);
        }
    }

    @Override
    public final int getRangeMin() {
        return 0;
    }

    @Override
    public final int getRangeMax() {
        return 255;
    }

    public Gb10a0Driver(UsbDevice usbDevice, UsbInterface usbInterface, int paket, UsbDeviceMonitor host) {
        // The button map registered by the super constructor has no d-pad codes, so the four d-pad
        // bindings are added here afterwards.
        super(usbDevice, usbInterface, paket, host);
        // Byte 3 is the horizontal axis and byte 4 the vertical one; each drives a d-pad pair.
        stickLeftA = gamepad.addBinding(KeyCode.DPAD_LEFT);
        stickLeftB = gamepad.addBinding(KeyCode.DPAD_RIGHT);
        stickRightA = gamepad.addBinding(KeyCode.DPAD_UP);
        stickRightB = gamepad.addBinding(KeyCode.DPAD_DOWN);
    }
}
