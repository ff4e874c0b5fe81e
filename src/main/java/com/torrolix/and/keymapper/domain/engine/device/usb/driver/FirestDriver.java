/*
 * Decodes sixteen button bits from bytes 2 and 3, the d-pad among them, plus two single buttons
 * from bit 0 of bytes 4 and 5. isSupported always returns false, and the only constructor passes a
 * null device, interface and host up the chain.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;

import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(12)
public class FirestDriver extends BaseDriver {
    protected static String TAG = FirestDriver.class.getSimpleName();
    /**
     * Byte 3 supplies indices 0 to 7 and byte 2 indices 8 to 15, so bit 0x0100 of the result is
     * DPAD_UP.
     */
    private static final KeyCode[] buttonMap = new KeyCode[]{KeyCode.BTN_L1, KeyCode.BTN_R1, null, null, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_X, KeyCode.BTN_Y, KeyCode.DPAD_UP, KeyCode.DPAD_LEFT, KeyCode.DPAD_RIGHT, KeyCode.DPAD_DOWN, KeyCode.BTN_START, KeyCode.BTN_SELECT, null, null,};

    private KeyBinding hatA;
    private KeyBinding hatB;

    public static boolean isSupported() {
        return false;
    }

    @Override
    public final KeyCode[] getButtonMap() {
        return buttonMap;
    }

    @Override
    public final int getButtonBits(byte[] data) {
        return (data[2] & 0xFF) << 8 | data[3] & 0xFF;
    }

    @Override
    public final String getName() {
        return "usb_firest:";
    }

    @Override
    public final void applyReport(byte[] report) {
        super.applyReport(report);
        setButton(report[4] & 0b1, hatB);
        setButton(report[5] & 0b1, hatA);
    }

    @Override
    public final int getRangeMin() {
        return 0;
    }

    @Override
    public final int getRangeMax() {
        return 255;
    }

    protected FirestDriver() {
        super(null, null, 0, null);
    }
}
