/*
 * Checked exception for USB device problems that carries only a message; scan quietly skips the
 * interface when one is thrown.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb;

public final class UsbDeviceException extends Exception {

    public UsbDeviceException(String msg) {
        super(msg);
    }


}
