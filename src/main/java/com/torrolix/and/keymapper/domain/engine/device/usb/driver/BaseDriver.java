/*
 * Decodes a gamepad's input report into digital button events through a per-driver bit map. The
 * constructor names the profile and registers the map's bindings. Each packet then goes through
 * processBuffer, the acceptsReport filter, onReport and applyReport, which reads getButtonBits and
 * walks the map from the lowest bit. Subclasses supply the bit extraction, the map and the name,
 * and extend applyReport or onReport for hats and axes.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.nio.ByteBuffer;

public abstract class BaseDriver extends UsbInputDevice {
    protected static final KeyCode[] DPAD_KEYS = new KeyCode[]{KeyCode.DPAD_UP, KeyCode.DPAD_DOWN, KeyCode.DPAD_LEFT, KeyCode.DPAD_RIGHT};

    /**
     * getName and getButtonMap both run here, before the subclass's own instance fields are
     * initialised, so those overrides must not depend on such fields.
     */
    public BaseDriver(UsbDevice usbDevice, UsbInterface usbInterface, int paket, UsbDeviceMonitor host) {
        super(usbDevice, usbInterface, paket, host);
        gamepad.prefix = getName();
        configure(usbDevice, usbInterface);
    }

    public void configure(UsbDevice usbDevice, UsbInterface usbInterface) {
        initButtons(usbDevice, usbInterface);
    }

    public void initButtons(UsbDevice usbDevice, UsbInterface usbInterface) {
        gamepad.addBindings(getButtonMap());
    }

    @Override
    public final void processBuffer(ByteBuffer byteBuffer) {
        byte[] array = byteBuffer.array();

        if (acceptsReport(array)) {
            onReport(array);
        }
    }

    public boolean acceptsReport(byte[] report) {
        return true;
    }

    public void applyReport(byte[] report) {
        int buttonBits = getButtonBits(report);
        KeyCode[] buttonCodes = getButtonMap();

        // Bit i of the mask drives map entry i: with 0x0101 the entries at indices 0 and 8 get 1
        // and every other mapped button gets 0. A null entry skips its bit, but the shift still
        // happens so later indices stay aligned.
        int mask = buttonBits;
        KeyCode mapping;
        for (int i = 0; i < buttonCodes.length; i++) {
            mapping = buttonCodes[i];

            if (mapping != null) {
                setButton(mask & 1, gamepad.keys[mapping.code]);
            }

            mask >>>= 1;
        }
    }

    public void onReport(byte[] report) {
        applyReport(report);
    }

    public int getCenter() {
        // Integer division rounds down, so a 0 to 255 range gives 127.
        return (getRangeMin() + getRangeMax()) / 2;
    }

    public abstract int getButtonBits(byte[] report);

    // Each driver overrides one of these two names; the other forwards to it.
    public KeyCode[] getButtonMap() { return closeConnection(); }

    public KeyCode[] closeConnection() { return getButtonMap(); }

    public abstract String getName();
}
