/*
 * Driver for one USB pad id that adds a mode button, gas and brake from pressure bytes, and, when
 * analogSticks is set, three motion axes. After the super constructor, the constructor registers
 * the mode binding and builds every extra axis on deviceState, grouping wheel, throttle and rudder
 * into an AxisGroup in DEFAULT mode that joins the gamepad identity's axis pairs. applyReport adds
 * the mode button from bit 0 of byte 4, and updateAxes adds gas, brake and the deadzone-filtered
 * motion axes to what the base reports.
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
import com.torrolix.and.keymapper.domain.input.AxisGroup;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class Ps3Driver extends PadDriver
{
	@SuppressWarnings("hiding")
	protected static String TAG = Ps3Driver.class.getSimpleName();

	/**
	 * The four d-pad directions are entries 12 to 15, so they are read as buttons from the word
	 * rather than through a hat.
	 */
	private static final KeyCode buttonOrder[] = { null, null, KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_Y, KeyCode.BTN_B, KeyCode.BTN_A, KeyCode.BTN_X, KeyCode.BTN_SELECT, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, KeyCode.BTN_START, KeyCode.DPAD_UP, KeyCode.DPAD_RIGHT, KeyCode.DPAD_DOWN, KeyCode.DPAD_LEFT, };

	public static boolean isSupported(UsbDevice device)
	{
		return device.getProductId() == 0x0268 && device.getVendorId() == 0x054c;
	}

	/**
	 * A motion axis is updated only when the new value differs from its current one by more than
	 * this.
	 */
	private int deadzone = 2;

	private KeyBinding modeControl;

	private Axis gasControl;

	private Axis brakeControl;

	private Axis wheelControl;

	private Axis throttleControl;

	private Axis rudderControl;

	/**
	 * Fixed at construction; when false, updateAxes never reads bytes 42, 44 and 46 and the motion
	 * axes keep their values.
	 */
	private boolean analogSticks;

	public Ps3Driver(UsbDevice device, UsbInterface iface, int iidx, boolean analogSticks, UsbDeviceMonitor callback) throws UsbDeviceException
	{
		super(device, iface, iidx, callback);

		this.analogSticks = analogSticks;

		modeControl = deviceState.addBinding(KeyCode.BTN_MODE);

		gasControl = UsbGamepad.createAxis(deviceState, AxisCode.GAS, 0, 0x7F, 12, 0, false);

		brakeControl = UsbGamepad.createAxis(deviceState, AxisCode.BRAKE, 0x00, 0x7F, 12, 0, false);

		// Signed range -128 to 128 for the three motion axes, unlike the 0 to 0x7F trigger axes.
		wheelControl = UsbGamepad.createAxis(deviceState, AxisCode.WHEEL, -128, 128, 4, 0, true);
		throttleControl = UsbGamepad.createAxis(deviceState, AxisCode.THROTTLE, -128, 128, 4, 0, true);
		rudderControl = UsbGamepad.createAxis(deviceState, AxisCode.RUDDER, -128, 128, 4, 0, true);

		// The three motion axes go into the identity's axis pairs as one group.
		AxisGroup group = new AxisGroup(wheelControl, throttleControl, rudderControl);
		group.setMode("DEFAULT");

		gamepad.getIdentity().getAxisPairs().add(group);
	}

	@Override
	public final KeyCode[] closeConnection()
	{
		return buttonOrder;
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
	public final void applyReport(byte[] report)
	{
		super.applyReport(report);

		// Bit 0 of byte 4 drives the mode button; no other bit of byte 4 is read here.
		setButton(report[4] & 1, modeControl);
	}

	@Override
	public final String getName()
	{
		return "usb_ps3:";
	}

	@Override
	public final boolean updateAxes(byte[] report)
	{
		boolean result = super.updateAxes(report);

		// Halving the 0 to 255 pressure keeps 0 to 127 to fit the 0 to 0x7F gas range.
		int t = (report[18] & 0xFF) >> 1;
		if (setAxisValue(gasControl, t)) {
			result = true;
		}

		// Brake uses byte 19 with the same halving as gas, so 255 becomes 127.
		t = (report[19] & 0xFF) >> 1;
		if (setAxisValue(brakeControl, t)) {
			result = true;
		}

		if (analogSticks) {

			// Wheel and throttle are negated and rudder is not; a raw 20 from byte 42 becomes -20.
			t = -readByteAt0(report, 42);
			int tsub = -readByteAt0(report, 44);
			int tz = readByteAt0(report, 46);

			// && short-circuits, so setAxisValue is not called inside the deadzone; with a current
			// value of 10, a new 12 is dropped and a new 13 is applied.
			if ((Math.abs(t - wheelControl.value) > deadzone) && setAxisValue(wheelControl, t)) {
				result = true;
			}

			if ((Math.abs(tsub - throttleControl.value) > deadzone) && setAxisValue(throttleControl, tsub)) {
				result = true;
			}

			if ((Math.abs(tz - rudderControl.value) > deadzone) && setAxisValue(rudderControl, tz)) {
				result = true;
			}

		}

		return result;
	}

	@Override
	public final int parseStickRz(byte[] report)
	{
		return report[9] & 0xFF;
	}

	@Override
	public final int parseStickZ(byte[] report)
	{
		return report[8] & 0xFF;
	}

	@Override
	public final int parseStickY(byte[] report)
	{
		return report[7] & 0xFF;
	}

	@Override
	public final int parseStickX(byte[] report)
	{
		return report[6] & 0xFF;
	}

	@Override
	public final int getButtonBits(byte[] report)
	{
		// Byte 2 is high and byte 3 low.
		return (((report[2] & 0xFF) << 8) | (report[3] & 0xFF));
	}

	@Override
	public final int getPacketSize(UsbEndpoint endpoint)
	{
		// Uses the endpoint's full max packet size; the motion bytes at 42 to 46 need a report at
		// least 47 bytes long.
		return endpoint.getMaxPacketSize();
	}

}
