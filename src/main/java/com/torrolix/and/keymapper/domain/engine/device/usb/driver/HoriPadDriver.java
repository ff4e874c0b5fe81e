/*
 * Driver for the single USB pad id listed in deviceIds. The constructor registers the d-pad keys,
 * and applyReport passes each report to the base driver before setting the d-pad from the low
 * nibble of byte 2. Buttons come from a little-endian word in bytes 0 and 1, and the four sticks
 * are bytes 3 to 6 read as 0 to 255.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class HoriPadDriver extends PadDriver
{
	@SuppressWarnings("hiding")
	protected static String TAG = HoriPadDriver.class.getSimpleName();

	private static final KeyCode buttonOrder[] = { KeyCode.BTN_A, KeyCode.BTN_X, KeyCode.BTN_Y, KeyCode.BTN_B, KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_START, KeyCode.BTN_SELECT, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null,
			null,
			null,
			null, };

	/**
	 * Each row is { vendorId, productId }; isSupported compares id[0] to the vendor and id[1] to
	 * the product.
	 */
	static int deviceIds[][] = new int[][] { { 0x0f0d, 0x0009 },
	};

	public HoriPadDriver(UsbDevice device, UsbInterface iface, int iidx, UsbDeviceMonitor callback)
	{
		super(device, iface, iidx, callback);

		deviceState.addBindings(DPAD_KEYS);
	}

	@Override
	public final void applyReport(byte[] report)
	{
		super.applyReport(report);

		int hat = report[2] & 0x0f;

		setHat(hat);
	}

	public static boolean isSupported(UsbDevice device)
	{
		boolean result = false;

		// Stops at the first matching row; with no match, or no rows at all, the result stays
		// false.
		for (int[] id : deviceIds) {
			result = device.getProductId() == id[1] && device.getVendorId() == id[0];
			if (result) {
				break;
			}
		}

		return result;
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
	public final int getButtonBits(byte[] report)
	{
		// Byte 1 is the high byte here, so bytes 0x01 and 0x80 give 0x8001.
		return (((report[1] & 0xFF) << 8) | (report[0] & 0xFF));
	}

	@Override
	public final String getName()
	{
		return "usb_horipad:";
	}

	@Override
	public final int parseStickX(byte[] report)
	{
		return report[3] & 0xFF;
	}

	@Override
	public final int parseStickY(byte[] report)
	{
		return report[4] & 0xFF;
	}

	@Override
	public final int parseStickZ(byte[] report)
	{
		return report[5] & 0xFF;
	}

	@Override
	public final int parseStickRz(byte[] report)
	{
		return report[6] & 0xFF;
	}
}
