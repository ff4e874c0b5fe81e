/*
 * Drives the two listed wireless pads in the same way as the wired driver: same button table,
 * trigger halving, stick offsets and signed range, and also only interface 0 with an IN endpoint.
 * It differs in needing no OUT endpoint or output report, and in a report filter that accepts two
 * distinct report shapes. Timeouts are made effectively unlimited through maxTimeouts.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceException;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class Xbox360WirelessDriver extends PadDriver {
    protected static String TAG = Xbox360WirelessDriver.class.getSimpleName();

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
            {0x045e, 0x0291},
            {0x045e, 0x0719},
    };

    /**
     * The first matching pair decides. After that, only interface 0 with an IN endpoint qualifies;
     * unlisted devices give false.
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
     * Created after super returns, with range 0 to 127, and filled from report bytes 4 and 5 in
     * updateAxes.
     */
    private Axis gasAxis;
    private Axis brakeAxis;


    public Xbox360WirelessDriver(UsbDevice usbDevice, UsbInterface usbInterface, int interfaceNumber, UsbDeviceMonitor usbDeviceMonitor) throws UsbDeviceException {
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
        // A report passes when it starts with 8, 0, or when its first six bytes are 0, 1, 0, 240,
        // 0, 19. Every other report is dropped before any button or axis parsing.
        return (report[0] == 8 && report[1] == 0)
                || (!(report[0] == 0 && report[1] == 15 && report[2] == 0 && report[3] == 240)
                && report[0] == 0 && report[1] == 1 && report[2] == 0 && report[3] == 240 && report[4] == 0 && report[5] == 19);
    }

    @Override
    public final int getButtonBits(byte[] rawData) {
        // Same layout as the wired pad: byte 2 is the high half and byte 3 the low half of the
        // 16-bit word.
        return ((rawData[2] & 0xff) << 8) | (rawData[3] & 0xff);
    }

    @Override
    public final String getName() {
        return "usb_xbox360w:";
    }

    @Override
    public final boolean updateAxes(byte[] report) {
        // Like the wired driver, the trigger bytes are halved to fit the 0..127 axes.
        boolean active = super.updateAxes(report);
        int value = (report[4] & 0xff) >> 1;
        // Calling isAxisActive first keeps the gas and brake axes updated even when active is
        // already true.
        active = isAxisActive(gasAxis, value) || active;

        value = (report[5] & 0xff) >> 1;
        active = isAxisActive(brakeAxis, value) || active;

        return active;
    }

    @Override
    public final int getMinValue() {
        // The range -128 to 127 covers the signed stick values; the triggers keep their own 0 to
        // 127 range.
        return 0 - 128;
    }

    @Override
    public final int getMaxValue() {
        return 127;
    }

    @Override
    public final int parseStickX(byte[] report) {
        // Like the wired driver, the Y and Rz axes are negated here.
        return readByteAt1(report, 6);
    }

    @Override
    public final int parseStickY(byte[] report) {
        return -readByteAt1(report, 8);
    }

    @Override
    public final int parseStickZ(byte[] report) {
        return readByteAt1(report, 10);
    }

    @Override
    public final int parseStickRz(byte[] report) {
        // Rz is negated like Y, so readByteAt1 returning -50 gives 50.
        return -readByteAt1(report, 12);
    }
}
