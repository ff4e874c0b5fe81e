/*
 * Reads input reports from two families of USB pads, picked by vendor and product id, for which
 * isSupported answers. configure must run before reports arrive: it picks one of two button tables
 * by id, registers those buttons and the d-pad keys on deviceState, and keeps the table in
 * buttons. applyReport lets the base driver handle each report and then sets the d-pad from the
 * low nibble of byte 5. The other overrides tell the base where the stick bytes and the button
 * word sit, and give the 0 to 255 stick range.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public final class GrasDriver extends PadDriver
{
	/**
	 * Table A, used for the ids isGrasVariant matches; entries 8 to 11 are null, the same
	 * positions that the hat nibble of byte 5 fills in the button word.
	 */
	private static final KeyCode buttonOrderA[] = { KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null, null, null, null, KeyCode.BTN_X, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y, };

	private static final KeyCode buttonOrderB[] = { KeyCode.BTN_L1, KeyCode.BTN_L2, KeyCode.BTN_R1, KeyCode.BTN_R2, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null, null, null, null, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y, KeyCode.BTN_X, };

	public static boolean isSupported(UsbDevice device)
	{
		boolean result = false;

		// Accepts the isGrasVariant ids plus product 0x0012 of vendor 0x0e8f, which is the one id
		// that gets table B.
		result = (isGrasVariant(device)) || (device.getProductId() == 0x0012 && device.getVendorId() == 0x0e8f);

		return result;
	}

	private static boolean isGrasVariant(UsbDevice device)
	{
		return (device.getProductId() == 0x0003 && device.getVendorId() == 0x0e8f) || (device.getProductId() == 0x3341 && device.getVendorId() == 0x11ff);
	}

	/**
	 * Stays null until configure runs, so closeConnection returns null before that.
	 */
	private KeyCode[] buttons;

	public GrasDriver(UsbDevice device, UsbInterface iface, int iidx, UsbDeviceMonitor callback)
	{
		super(device, iface, iidx, callback);
	}

	@Override
	public final void configure(UsbDevice device, UsbInterface iface)
	{
		if (isGrasVariant(device)) {
			buttons = buttonOrderA;
		} else {
			buttons = buttonOrderB;
		}

		deviceState.addBindings(buttons);
		deviceState.addBindings(DPAD_KEYS);
	}

	@Override
	public final void applyReport(byte[] report)
	{
		super.applyReport(report);

		// Only the low four bits carry the hat, giving 0 to 15; the high nibble of byte 5 becomes
		// bits 12 to 15 of getButtonBits.
		int hat = report[5] & 0x0f;

		setHat(hat);
	}

	@Override
	public final KeyCode[] closeConnection()
	{
		return buttons;
	}

	@Override
	public final int getButtonBits(byte[] report)
	{
		// Byte 5 is the high byte and byte 6 the low byte, so 0x10 and 0x02 give 0x1002.
		return (((report[5] & 0xFF) << 8) | (report[6] & 0xFF));
	}

	@Override
	public final String getName()
	{
		return "usb_gras:";
	}

	@Override
	public final int parseStickX(byte[] report)
	{
		return report[2] & 0xFF;
	}

	@Override
	public final int parseStickY(byte[] report)
	{
		return report[3] & 0xFF;
	}

	@Override
	public final int parseStickZ(byte[] report)
	{
		return report[1] & 0xFF;
	}

	@Override
	public final int parseStickRz(byte[] report)
	{
		return report[0] & 0xFF;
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
}
