/*
 * Driver for one USB pad id with analog gas and brake triggers on top of the four sticks. The
 * trigger axes are built in field initializers, the constructor adds the d-pad keys, and
 * findInEndpoint also looks up endpoint 0 of the interface and fails if it is absent. applyReport
 * runs the base handling and then sets the d-pad from the low nibble of byte 12, while updateAxes
 * scales the two 16-bit trigger values down to 0 to 127.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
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
public class NvidiaDriver extends PadDriver
{
	@SuppressWarnings("hiding")
	protected static String TAG = NvidiaDriver.class.getSimpleName();

	/**
	 * Entries 6 to 11 are null; bits 8 to 11 of the button word are the hat nibble of byte 12.
	 */
	private static final KeyCode buttonOrder[] = { KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null, null, null, null, null, null, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y, KeyCode.BTN_X, };

	/**
	 * Set by findInEndpoint; stays null until that lookup succeeds.
	 */
	private UsbEndpoint endpoint;

	/**
	 * The 0 to 0x7F range matches the 7-bit values updateAxes derives.
	 */
	private Axis gasControl = UsbGamepad.createAxis(deviceState, AxisCode.GAS, 0, 0x7F, 12, 0, false);

	private Axis brakeControl = UsbGamepad.createAxis(deviceState, AxisCode.BRAKE, 0x00, 0x7F, 12, 0, false);

	public static boolean isSupported(UsbDevice device)
	{
		return device.getProductId() == 0x7203 && device.getVendorId() == 0x0955;
	}

	public NvidiaDriver(UsbDevice device, UsbInterface iface, int iidx, UsbDeviceMonitor callback)
	{
		super(device, iface, iidx, callback);

		deviceState.addBindings(DPAD_KEYS);
	}

	@Override
	public final int getRangeMin()
	{
		return 0;
	}

	@Override
	public final int getRangeMax()
	{
		return 255;
	}

	@Override
	public final String getName()
	{
		return "usb_nvid:";
	}

	@Override
	public final void applyReport(byte[] report)
	{
		super.applyReport(report);

		int hat = report[12] & 0x0f;

		setHat(hat);
	}

	@Override
	public final boolean updateAxes(byte[] report)
	{
		boolean result = super.updateAxes(report);

		// Bytes 4 and 5 form a little-endian 16-bit value; shifting right by 9 keeps the top seven
		// bits, so 0 to 65535 becomes 0 to 127, and 0x8000 gives 64.
		int t = (((report[5] & 0xFF) << 8) | (report[4] & 0xFF)) >> 9;
		if (setAxisValue(gasControl, t)) {
			result = true;
		}

		// Same scaling for the brake, from bytes 10 and 11.
		t = (((report[11] & 0xFF) << 8) | (report[10] & 0xFF)) >> 9;
		if (setAxisValue(brakeControl, t)) {
			result = true;
		}

		return result;
	}

	@Override
	public final KeyCode[] closeConnection()
	{
		return buttonOrder;
	}

	@Override
	public final int getButtonBits(byte[] report)
	{
		// Byte 12 is the high byte, so its low nibble, which applyReport also reads as the hat,
		// lands in bits 8 to 11.
		return (((report[12] & 0xFF) << 8) | (report[13] & 0xFF));
	}

	@Override
	public final boolean findInEndpoint(UsbInterface iface) throws UsbDeviceException
	{
		// The extra lookup runs only when the base search succeeded, so a false from super is
		// returned unchanged.
		boolean result = super.findInEndpoint(iface);

		if (result) {
			// A null endpoint turns the result false even though the base search passed.
			endpoint = UsbInputDevice.findEndpoint(iface, 0);
			result = (endpoint != null);
		}

		return result;
	}

	@Override
	public final int parseStickY(byte[] report)
	{
		return readUnsignedAt1(report, 2);
	}

	@Override
	public final int parseStickX(byte[] report)
	{
		return readUnsignedAt1(report, 0);
	}

	@Override
	public final int parseStickRz(byte[] report)
	{
		return readUnsignedAt1(report, 8);
	}

	@Override
	public final int parseStickZ(byte[] report)
	{
		return readUnsignedAt1(report, 6);
	}
}
