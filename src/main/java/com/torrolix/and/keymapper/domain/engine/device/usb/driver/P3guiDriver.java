/*
 * Driver for three USB pad ids that extends BaseDriver rather than PadDriver, so it supplies the
 * button word, name, range and d-pad handling but no stick parsers. applyReport runs the base
 * handling and then, only when the hat nibble in byte 2 differs from the last one seen, looks up a
 * direction mask for it in InputLogger.codeMap and sets the four d-pad bindings from that mask's
 * bits.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class P3guiDriver extends BaseDriver
{
	@SuppressWarnings("hiding")
	protected static String TAG = P3guiDriver.class.getSimpleName();

	/**
	 * Thirteen entries, with null at the positions that map to no key.
	 */
	private static final KeyCode buttonOrder[] = { KeyCode.BTN_SELECT, KeyCode.BTN_START, null, null, KeyCode.BTN_L1, null, null, null, KeyCode.BTN_X, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_Y, KeyCode.BTN_R1, };

	/**
	 * Last hat nibble applied; it starts at 0, so a first report with hat 0 leaves the d-pad
	 * bindings untouched.
	 */
	private int lastState;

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

	public static boolean isSupported(UsbDevice device)
	{
		return (device.getProductId() == 0x0004 && device.getVendorId() == 0x1bad) || (device.getProductId() == 0x0100 && device.getVendorId() == 0x12ba) || (device.getProductId() == 0x0200 && device.getVendorId() == 0x12ba);
	}

	public P3guiDriver(UsbDevice device, UsbInterface iface, int iidx, UsbDeviceMonitor callback)
	{
		super(device, iface, iidx, callback);

		deviceState.addBindings(DPAD_KEYS);
	}

	@Override
	public final KeyCode[] closeConnection()
	{
		return buttonOrder;
	}

	@Override
	public final void applyReport(byte[] report)
	{
		super.applyReport(report);

		int hat = report[2] & 0x0F;

		// Unchanged hats are skipped, so the four d-pad bindings are set only on a change.
		if (hat != lastState) {

			KeyBinding buttonUp = deviceState.keys[KeyCode.DPAD_UP.code];
			KeyBinding buttonDown = deviceState.keys[KeyCode.DPAD_DOWN.code];
			KeyBinding buttonLeft = deviceState.keys[KeyCode.DPAD_LEFT.code];
			KeyBinding buttonRight = deviceState.keys[KeyCode.DPAD_RIGHT.code];

			// hat is 0 to 15 after the mask, so codeMap needs at least 16 entries.
			int codes = InputLogger.codeMap[hat];

			// Bit 0x01 is right, 0x02 left, 0x04 down and 0x08 up; a mask of 0x05 passes nonzero
			// values for right and down and zero for left and up.
			setButton(codes & 0x01, buttonRight);
			setButton(codes & 0x02, buttonLeft);
			setButton(codes & 0x04, buttonDown);
			setButton(codes & 0x08, buttonUp);

			// Recorded only after all four bindings are updated.
			lastState = hat;
		}
	}

	@Override
	public final int getButtonBits(byte[] report)
	{
		return (((report[0] & 0xFF) << 8) | (report[1] & 0xFF));
	}

	@Override
	public final String getName()
	{
		return "usb_p3gui";
	}
}
