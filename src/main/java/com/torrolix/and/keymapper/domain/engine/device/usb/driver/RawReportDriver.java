/*
 * Logs raw report contents of a device without mapping them to inputs. getPacketSize is called on
 * the read thread before reading starts, and it sizes the string buffer to the endpoint's packet
 * size. processBuffer then hands each read packet and that buffer to InputLogger to record
 * changes.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;

import java.nio.ByteBuffer;

@TargetApi(12)
public class RawReportDriver extends UsbInputDevice {
    protected static String TAG = RawReportDriver.class.getSimpleName();
    private String[] reportBuffer;

    public RawReportDriver(UsbDevice usbDevice, UsbInterface usbInterface, int paket, UsbDeviceMonitor host) {
        super(usbDevice, usbInterface, paket, host);
        setTimeout(250);
        // A failed interface claim is tolerated, because connect aborts only when claimRequired
        // and claimFatal are both true.
        claimRequired = true;
        claimFatal = false;
    }

    @Override
    public final void setTimeout(long bDelay) {
        // The interval never drops below 250 ms: 100 becomes 250, while 400 stays 400.
        super.setTimeout(Math.max(250, bDelay));
    }

    @Override
    public final void processBuffer(ByteBuffer byteBuffer) {
        byte[] array = byteBuffer.array();
        InputLogger.logInputStringChanges(array, reportBuffer, gamepad, array.length, "");
    }

    @Override
    public final int getPacketSize(UsbEndpoint endPoint) {
        int s = endPoint.getMaxPacketSize();
        reportBuffer = new String[s];
        return s;
    }

    public final String getName() {
        return gamepad.getName();
    }

    @Override
    public final int getRangeMin() {
        return 0;
    }

    @Override
    public final int getRangeMax() {
        return 255;
    }
}
