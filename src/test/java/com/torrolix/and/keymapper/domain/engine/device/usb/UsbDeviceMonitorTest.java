package com.torrolix.and.keymapper.domain.engine.device.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;

import com.torrolix.and.keymapper.domain.engine.device.EngineEvents;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceMonitorTest.ShadowPadConnection.class)
public class UsbDeviceMonitorTest {

    /** Robolectric's connection only writes bulk transfers out; the pad's input reports come from here. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPadConnection extends ShadowUsbDeviceConnection {
        static final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return length;
            }
            try {
                byte[] report = reports.poll(timeout, TimeUnit.MILLISECONDS);
                if (report == null) {
                    return -1;
                }
                System.arraycopy(report, 0, buffer, 0, report.length);
                return report.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    private final EngineEvents events = new EngineEvents();
    private UsbManager usbManager;
    private UsbDeviceMonitor monitor;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        AppSettings.getPreferences().edit().putBoolean("setup_usb_device_enable", true).commit();
        monitor = new UsbDeviceMonitor();
        monitor.usbManager = usbManager;
        monitor.deviceListener = events;
    }

    private UsbDevice plug(int vendorId, int productId) {
        UsbInterface pad = new UsbInterface(0, 0, null, 0xff, 0x5d, 0x01);
        pad.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 4),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 8)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{pad});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0xff, 0xff, 0xff, "maker", "pad", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void xbox360ReportBecomesButtonAndAxisEvents() throws Exception {
        plug(0x045e, 0x028e);
        monitor.scan(true);
        assertEquals("change +1 -0", events.next());

        // Button A is bit 4 of bytes 2..3; the left stick X is the signed high byte at offset 7.
        byte[] report = new byte[20];
        report[1] = 0x14;
        report[3] = 0x10;
        report[7] = 100;
        ShadowPadConnection.reports.add(report);

        assertEquals("key " + KeyCode.BTN_A.code + " 1", events.next());
        assertEquals("abs " + AxisCode.X.code + " 100", events.next());
        assertEquals("syn", events.next());
        monitor.closeDevices();
    }

    @Test
    public void xbox360WirelessStickPushedUpGivesNegativeYAsTheWiredPad() throws Exception {
        plug(0x045e, 0x0719);
        monitor.scan(true);
        assertEquals("change +1 -0", events.next());

        // The left stick Y is the signed high byte at offset 9; pushed up it is positive.
        byte[] report = new byte[20];
        report[0] = 8;
        report[9] = 100;
        ShadowPadConnection.reports.add(report);

        assertEquals("abs " + AxisCode.Y.code + " -100", events.next());
        assertEquals("syn", events.next());
        monitor.closeDevices();
    }

    @Test
    public void unknownDeviceGetsNoDriverWithoutTheDebugSetting() throws Exception {
        plug(0x1234, 0x5678);
        monitor.scan(true);
        assertEquals("change +0 -0", events.next());
        assertFalse(monitor.deviceIterator().hasNext());
    }
}
