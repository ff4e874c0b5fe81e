/*
 * Driver for one USB pad id that carries two 6-bit axes besides the four sticks. The slider and Rz
 * axes are created in field initializers on deviceState. updateAxes lets the base update the
 * sticks, then unpacks both 6-bit values from bytes 6 and 7 and reports true if anything changed.
 * The d-pad arrives as ordinary button bits rather than a hat, so there is no setHat step.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public final class HuijDriver extends PadDriver
{
	/**
	 * The d-pad directions are entries 4 to 7 of the table, so they follow the button word instead
	 * of a hat nibble.
	 */
	private static final KeyCode buttonOrder[] = { null, KeyCode.BTN_START, null, null, KeyCode.DPAD_UP, KeyCode.DPAD_RIGHT, KeyCode.DPAD_DOWN, KeyCode.DPAD_LEFT,
							KeyCode.BTN_X, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y,
							KeyCode.BTN_L1, KeyCode.BTN_R1, null, KeyCode.BTN_Z, };

	/**
	 * Field initializers run after the super constructor returns, so they see whatever deviceState
	 * it left.
	 */
	private Axis axisSlider = UsbGamepad.createAxis(deviceState, AxisCode.SLIDER, 0, 64, 12, 0, false);

	private Axis axisRz = UsbGamepad.createAxis(deviceState, AxisCode.RZ, 0, 64, 12, 0, false);

	public HuijDriver(UsbDevice device, UsbInterface iface, int iidx, UsbDeviceMonitor callback)
	{
		super(device, iface, iidx, callback);
	}

	@Override
	public final String getName()
	{
		return "usb_huij:";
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
	public final KeyCode[] closeConnection()
	{
		return buttonOrder;
	}

	@Override
	public final boolean updateAxes(byte[] report)
	{
		// Two 6-bit axis values packed into bytes 6 and 7

		boolean result = super.updateAxes(report);

		// Low six bits of byte 6, 0 to 63, inside the slider's 0 to 64 range.
		int ar = report[6] & 0x3F;
		if (setAxisValue(axisSlider, ar)) {

			result = true;
		}

		// & binds tighter than |, so this joins the top two bits of byte 6 as bits 0 and 1 with
		// the low four bits of byte 7 as bits 2 to 5; the masks also drop the sign extension of
		// the bytes. Bytes 0xC5 and 0x0A give slider 5 and Rz 3 | 40 = 43.
		int at = (report[6] >> 6) & 3 | (report[7] << 2) & 0x3C;
		if (setAxisValue(axisRz, at)) {
			result = true;
		}

		// True when the base or either extra axis reported a change.
		return result;
	}

	@Override
	public final int parseStickRz(byte[] report)
	{
		return report[4] & 0xFF;
	}

	@Override
	public final int parseStickZ(byte[] report)
	{
		return report[5] & 0xFF;
	}

	@Override
	public final int parseStickY(byte[] report)
	{
		return report[3] & 0xFF;
	}

	@Override
	public final int parseStickX(byte[] report)
	{
		return report[2] & 0xFF;
	}

	@Override
	public final int getButtonBits(byte[] report)
	{
		// Byte 0 is high and byte 1 low.
		return (((report[0] & 0xFF) << 8) | (report[1] & 0xFF));
	}

	public static boolean isSupported(UsbDevice device)
	{
		return device.getProductId() == 0xf705 && device.getVendorId() == 0x1a34;
	}
}
