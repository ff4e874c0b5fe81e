/*
 * Driver for the one USB pad id in deviceIds. The constructor registers the d-pad keys;
 * applyReport hands each report to the base driver and then sets the d-pad from the low nibble of
 * byte 5. Buttons come from bytes 5 and 6 with byte 5 high, and the sticks are bytes 1 to 4 read
 * as 0 to 255.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class LoruDriver extends PadDriver
{
	@SuppressWarnings("hiding")
	protected static String TAG = LoruDriver.class.getSimpleName();

	/**
	 * Entries 8 to 11 are null, the bit positions 8 to 11 of the button word that the hat nibble
	 * of byte 5 occupies.
	 */
	private static final KeyCode buttonOrder[] = { KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null, null, null, null, KeyCode.BTN_X, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y, };

	/**
	 * Row layout is { vendorId, productId }.
	 */
	static int deviceIds[][] = new int[][] { { 0x046d, 0xc219 },
	};

	public LoruDriver(UsbDevice device, UsbInterface iface, int iidx, UsbDeviceMonitor callback)
	{
		super(device, iface, iidx, callback);

		deviceState.addBindings(DPAD_KEYS);

	}

	@Override
	public final void applyReport(byte[] report)
	{
		super.applyReport(report);

		// Keeps only the hat nibble, 0 to 15.
		int hat = report[5] & 0x0f;

		setHat(hat);
	}

	public static boolean isSupported(UsbDevice device)
	{
		boolean result = false;

		// Stops at the first matching row; the result is false when no row matches.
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
		return (((report[5] & 0xFF) << 8) | (report[6] & 0xFF));
	}

	@Override
	public final String getName()
	{
		return "usb_loru:";
	}

	@Override
	public final int parseStickX(byte[] report)
	{
		return report[1] & 0xFF;
	}

	@Override
	public final int parseStickY(byte[] report)
	{
		return report[2] & 0xFF;
	}

	@Override
	public final int parseStickZ(byte[] report)
	{
		return report[3] & 0xFF;
	}

	@Override
	public final int parseStickRz(byte[] report)
	{
		return report[4] & 0xFF;
	}
}
