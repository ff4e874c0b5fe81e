/*
 * Lifecycle contract for a USB device link: connect may throw UsbDeviceException, and an open link
 * exposes its device, interface and gamepad profile.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.domain.input.UsbGamepad;

public interface UsbConnection {

    void connect() throws UsbDeviceException;

    void setTimeout(long timeout);

    void disconnect();

    UsbGamepad getProfile();

    UsbDevice getDevice();

    UsbInterface getUsbInterface();

    boolean isOpen();
}
