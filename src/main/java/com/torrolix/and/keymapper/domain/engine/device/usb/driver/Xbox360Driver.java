/*
 * Drives wired pads from the vendor/product table through PadDriver, on interface 0 only. Reports
 * are accepted when their first two bytes are 0 and 0x14. Bytes 2 and 3 form the button word,
 * bytes 4 and 5 feed two trigger axes, and stick values are read with readByteAt1 at offsets 6, 8,
 * 10 and 12. The interface also needs an OUT endpoint, which findInEndpoint stores and
 * initConnection uses to send a three-byte output report after the base setup.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceException;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class Xbox360Driver extends PadDriver {
    protected static String TAG = Xbox360Driver.class.getSimpleName();

    private static final KeyCode[] buttonMap = new KeyCode[]{
            KeyCode.BTN_L1,         //0
            KeyCode.BTN_R1,         //1
            KeyCode.BTN_BASE,       //2
            KeyCode.BTN_BASE2,      //3

            KeyCode.BTN_A,          //4
            KeyCode.BTN_B,          //5
            KeyCode.BTN_X,          //6
            KeyCode.BTN_Y,          //7

            KeyCode.DPAD_UP,        //8
            KeyCode.DPAD_DOWN,      //9
            KeyCode.DPAD_LEFT,      //10
            KeyCode.DPAD_RIGHT,     //11

            KeyCode.BTN_START,      //12
            KeyCode.BTN_SELECT,     //13
            KeyCode.BTN_THUMBL,     //14
            KeyCode.BTN_THUMBR,     //15

    };

    static int[][] deviceIds = {//VENDOR_ID, PRODUCT_ID
            {0x045e, 0x028e},
            {0x0738, 0x4716},
            {0x0738, 0x4726},
            {0x0738, 0x4728},
            {0x0738, 0x4740},
            {0x0738, 0xb726},
            {0x0738, 0xf738},
            {0x0738, 0x4718},
            {0x0738, 0xbeef},
            {0x0f0d, 0x000a},
            {0x0f0d, 0x000d},
            {0x0f0d, 0x0016},
            {0x24c6, 0x5501},
            {0x24c6, 0x5303},
            {0x162e, 0xbeef},
            {0x046d, 0xc21d},
            {0x046d, 0xc21e},
            {0x046d, 0xc21f},
            {0x046d, 0xc242},
            {0x0738, 0xcb03},
            {0x0738, 0xcb02},
            {0x0e6f, 0x0201},
            {0x0e6f, 0x0213},
            {0x0e6f, 0x0401},
            {0x12ab, 0x0301},
            {0x1bad, 0xf016},
            {0x1bad, 0xf028},
            {0x1bad, 0xf038},
            {0x1bad, 0xf901},
            {0x1bad, 0xf903},
            {0x15e4, 0x3f00},
            {0x15e4, 0x3f10},
            {0x1689, 0xfd00},
            {0x1689, 0xfd01},
            {0x12ab, 0x0004},
            {0x15e4, 0x3f0a},
            {0x24c6, 0x5300},
            {0x24c6, 0x5500},
            {0x24c6, 0x5506},
            {0x24c6, 0x5b02},
    };

    /**
     * The first matching pair decides the result. The device is supported only when this is
     * interface 0 and it has an IN endpoint; any unlisted device gives false.
     */
    public static boolean isSupportedInterface(UsbDevice usbDevice, UsbInterface usbInterface) {
        boolean supported = false;
        for (int[] ids : deviceIds) {
            if (usbDevice.getProductId() == ids[1] && usbDevice.getVendorId() == ids[0]) {
                supported = usbInterface.getId() == 0 && UsbInputDevice.findEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null;
                break;
            }
        }
        return supported;
    }

    /**
     * Extra axes beyond the four sticks. They are created in the constructor with a 0 to 127 range
     * and fed by updateAxes.
     */
    private Axis gasAxis;
    private Axis brakeAxis;
    /**
     * Has no initializer, so a value stored by findInEndpoint while the superclass constructor
     * runs is not overwritten afterwards.
     */
    private UsbEndpoint outEndpoint;

    @Override
    public final boolean findInEndpoint(UsbInterface usbInterface) throws UsbDeviceException {
        // A usable IN endpoint is not enough here: without an OUT endpoint the interface is
        // rejected, because initConnection writes to that endpoint.
        boolean supported = super.findInEndpoint(usbInterface);
        if (supported) { //Out endpoint is also required
            outEndpoint = UsbInputDevice.findEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
            if (outEndpoint == null) {
                return false;
            }
        }
        return supported;
    }

    public Xbox360Driver(UsbDevice usbDevice, UsbInterface usbInterface, int interfaceNumber, UsbDeviceMonitor usbDeviceMonitor) throws UsbDeviceException {
        super(usbDevice, usbInterface, interfaceNumber, usbDeviceMonitor);
        maxTimeouts = Integer.MAX_VALUE - 1000; // Practically unlimited timeouts
        gasAxis = UsbGamepad.createAxis(baseDevice, AxisCode.GAS, 0, 127, 12, 0, false);
        brakeAxis = UsbGamepad.createAxis(baseDevice, AxisCode.BRAKE, 0, 127, 12, 0, false);

    }

    @Override
    public final KeyCode[] closeConnection() {
        return buttonMap;
    }

    @Override
    public final boolean acceptsReport(byte[] report) {
        // Any other report, including one whose first byte is not 0, is ignored.
        return (report[0] == 0 && report[1] == 0x14);
    }

    @Override
    public final int getButtonBits(byte[] rawData) {
        // Byte 2 gives bits 8 to 15 and byte 3 gives bits 0 to 7. In buttonMap, entry 8 is DPAD_UP
        // and entry 4 is BTN_A.
        return ((rawData[2] & 0xff) << 8) | (rawData[3] & 0xff);
    }

    @Override
    public final String getName() {
        return "usb_xbox360:";
    }

    @Override
    public final boolean updateAxes(byte[] report) {
        // Trigger bytes are unsigned 0 to 255 and are halved to the 0 to 127 axis range, so a raw
        // 200 becomes 100. The result is true if the base axes or either trigger reports activity.
        boolean active = super.updateAxes(report);
        int value = (report[4] & 0xff) >> 1;
        // Because isAxisActive comes before the ||, it is never skipped when active is already
        // true.
        active = isAxisActive(gasAxis, value) || active;

        value = (report[5] & 0xff) >> 1;
        active = isAxisActive(brakeAxis, value) || active;

        return active;
    }

    @Override
    public final int getMinValue() {
        // Gives the sticks a signed range of -128 to 127, unlike the unsigned triggers.
        return 0 - 128;
    }

    @Override
    public final int getMaxValue() {
        return 127;
    }

    @Override
    public final int parseStickX(byte[] report) {
        return readByteAt1(report, 6);
    }

    @Override
    public final int parseStickY(byte[] report) {
        // Y is negated, so a value of 100 from readByteAt1 becomes -100.
        return -readByteAt1(report, 8);
    }

    @Override
    public final int parseStickZ(byte[] report) {
        return readByteAt1(report, 10);
    }

    @Override
    public final int parseStickRz(byte[] report) {
        return -readByteAt1(report, 12);
    }

    @Override
    public final void initConnection(UsbDeviceConnection usbDeviceConnection) {
        super.initConnection(usbDeviceConnection);
        // Sent after the base connection setup. The bulk transfer waits at most 100 ms, and its
        // returned count is not used.
        byte[] b = new byte[]{1, 3, (byte) 6};// Output report on the OUT endpoint
        usbDeviceConnection.bulkTransfer(outEndpoint, b, b.length, 100);
    }

}
