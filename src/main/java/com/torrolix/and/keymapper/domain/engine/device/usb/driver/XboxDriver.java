/*
 * Drives the pads in its vendor/product table, on interface 0 only, and accepts reports that start
 * with 0, 0x14. Byte 2 is a small button bitmask named by buttonMap. Bytes 4 to 11 hold one byte
 * per face or shoulder button, read as pressed when nonzero. Sticks are read with readByteAt1 at
 * offsets 12, 14, 16 and 18. initButtons creates the eight bindings that applyReport passes to
 * setButton after the base handling, so initButtons needs to have run first.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class XboxDriver extends PadDriver {
    protected static String TAG = XboxDriver.class.getSimpleName();
    /**
     * Filled by initButtons, not by the constructor. They have no initializer, so values set while
     * the superclass constructor runs are kept.
     */
    private KeyBinding buttonA;
    private KeyBinding buttonB;
    private KeyBinding buttonX;
    private KeyBinding buttonY;
    private KeyBinding buttonC;
    private KeyBinding buttonZ;
    private KeyBinding buttonL1;
    private KeyBinding buttonR1;


    /**
     * Only bits 0 to 5 of byte 2 have keys; bits 6 and 7 are null.
     */
    private static final KeyCode[] buttonMap = new KeyCode[]{
            KeyCode.DPAD_UP, //0
            KeyCode.DPAD_DOWN, //1
            KeyCode.DPAD_LEFT, //2
            KeyCode.DPAD_RIGHT, //3
            KeyCode.BTN_START, //4
            KeyCode.BTN_SELECT, //5
            null,
            null};

    static int[][] deviceIds = {//VENDOR_ID,PRODUCT_ID
            {0x045e, 0x0202},
            {0x045e, 0x0202},
            {0x045e, 0x0285},
            {0x045e, 0x0287},
            {0x045e, 0x0289},
            {0x045e, 0x0288},
            {0x046d, 0xca84},
            {0x046d, 0xca88},
            {0x05fd, 0x1007},
            {0x05fd, 0x107a},
            {0x0738, 0x4516},
            {0x0738, 0x4522},
            {0x0738, 0x4526},
            {0x0738, 0x4536},
            {0x0738, 0x4556},
            {0x0c12, 0x8802},
            {0x0c12, 0x8810},
            {0x0c12, 0x9902},
            {0x0e4c, 0x1097},
            {0x0e4c, 0x2390},
            {0x0e6f, 0x0003},
            {0x0e6f, 0x0005},
            {0x0e6f, 0x0006},
            {0x0e8f, 0x0201},
            {0x0f30, 0x0202},
            {0x0f30, 0x8888},
            {0x102c, 0xff0c},
            {0x044f, 0x0f07},
            {0x0e8f, 0x3008},
            {0x0738, 0x4540},
            {0x0738, 0x6040},
            {0x0c12, 0x8809},
            {0x12ab, 0x8809},
            {0x1430, 0x8888},
    };

    /**
     * The first match decides. After that, only interface 0 with an IN endpoint is accepted;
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

    public XboxDriver(UsbDevice usbDevice, UsbInterface usbInterface, int interfaceNumber, UsbDeviceMonitor usbDeviceMonitor) {
        super(usbDevice, usbInterface, interfaceNumber, usbDeviceMonitor);
    }

    @Override
    public final void initButtons(UsbDevice usbDevice, UsbInterface usbInterface) {
        // The base bindings are added first, then these eight. applyReport uses these fields, so
        // this method must have run before reports arrive.
        super.initButtons(usbDevice, usbInterface);
        buttonA = baseDevice.addBinding(KeyCode.BTN_A);
        buttonB = baseDevice.addBinding(KeyCode.BTN_B);
        buttonX = baseDevice.addBinding(KeyCode.BTN_X);
        buttonY = baseDevice.addBinding(KeyCode.BTN_Y);
        buttonL1 = baseDevice.addBinding(KeyCode.BTN_L1);
        buttonR1 = baseDevice.addBinding(KeyCode.BTN_R1);
        buttonC = baseDevice.addBinding(KeyCode.BTN_C);
        buttonZ = baseDevice.addBinding(KeyCode.BTN_Z);
    }

    @Override
    public final boolean acceptsReport(byte[] report) {
        return (report[0] == 0 && report[1] == 0x14);
    }

    @Override
    public final KeyCode[] closeConnection() {
        return buttonMap;
    }

    @Override
    public final int getButtonBits(byte[] report) {
        // Only one byte carries digital buttons here, so there is no high half as in the 360
        // drivers.
        return report[2];
    }

    @Override
    public final String getName() {
        return "usb_xbox:";
    }

    @Override
    public final int parseStickX(byte[] report) {
        return readByteAt1(report, 12);
    }

    @Override
    public final int parseStickY(byte[] report) {
        // Y and Rz are negated, so 100 from readByteAt1 becomes -100.
        return -readByteAt1(report, 14);
    }

    @Override
    public final int parseStickZ(byte[] report) {
        return readByteAt1(report, 16);
    }

    @Override
    public final int parseStickRz(byte[] report) {
        return -readByteAt1(report, 18);
    }

    @Override
    public final int getMinValue() {
        return 0 - 128;
    }

    @Override
    public final int getMaxValue() {
        return 127;
    }

    @Override
    public final void applyReport(byte[] report) {
        super.applyReport(report);
        // Each analog button byte is reduced to pressed or released: any nonzero value, such as 1
        // or 255, gives 1, and only 0 gives 0.
        setButton(report[4] != 0 ? 1 : 0, buttonA);
        setButton(report[5] != 0 ? 1 : 0, buttonB);
        setButton(report[6] != 0 ? 1 : 0, buttonX);
        setButton(report[7] != 0 ? 1 : 0, buttonY);
        // Byte 8 drives Z and byte 9 drives C, the reverse of the order in which initButtons
        // created them.
        setButton(report[8] != 0 ? 1 : 0, buttonZ);
        setButton(report[9] != 0 ? 1 : 0, buttonC);
        setButton(report[10] != 0 ? 1 : 0, buttonL1);
        setButton(report[11] != 0 ? 1 : 0, buttonR1);
    }
}
