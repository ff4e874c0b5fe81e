/*
 * Decodes frames from a Bluetooth HID controller into stick, d-pad and button events. handleFrame
 * treats command 7 as a full report. In it, bytes 0 to 3 are two sticks, the low nibble of byte 4
 * is a hat turned into d-pad presses, and bytes 5 and 6 form a button word whose bits are looked
 * up in buttonCodes. Axis values and hatState are kept between frames, so only changes are
 * written. Any other command is only logged.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.HashMap;
import java.util.Locale;

public class Ipega9017SHidDevice extends BluetoothStreamDevice {
	public static String deviceName = "Ipega9017(S) HID";
	static HashMap<Byte, Integer> byteToIntMap;
	// Button bit positions, least significant bit first
	private final static KeyCode[] buttonCodes = {KeyCode.BTN_SELECT, KeyCode.BTN_START, null, null, null, null, null, null, KeyCode.BTN_X, KeyCode.BTN_A,
			KeyCode.BTN_B, KeyCode.BTN_Y, KeyCode.BTN_L1, KeyCode.BTN_R1, null, null};
	static {
		byteToIntMap = new HashMap<Byte, Integer>();
		// Only command byte 7 gets an entry, mapped to 8, in the table given to the superclass
		// constructor.
		byteToIntMap.put((byte) 7, 8);
	}

	/**
	 * Requires serviceConn, a major class of 1280, a device class of 1344, and a name that
	 * contains "IPEGA GAMEPAD CONTROLLER" after US-locale upper-casing.
	 */
	public static boolean matchesIpegaController(BluetoothDevice bluetoothDevice, boolean serviceConn) {
		return (bluetoothDevice != null && serviceConn && (bluetoothDevice.getBluetoothClass().getMajorDeviceClass() == 1280) && (bluetoothDevice
				.getBluetoothClass().getDeviceClass() == 1344) && (bluetoothDevice.getName() != null) && bluetoothDevice.getName().toUpperCase(Locale.US)
				.contains("IPEGA GAMEPAD CONTROLLER"));
	}

	private final Axis axisX;
	private final Axis axisY;
	private final Axis axisZ;
	private final Axis axisRz;
	private final KeyBinding dpadUp;
	private final KeyBinding dpadDown;
	private final KeyBinding dpadLeft;
	private final KeyBinding dpadRight;
	/**
	 * Last hat nibble seen. It is 0 at start, so an idle first report leaves the d-pad untouched.
	 */
	private int hatState;

	/**
	 * Button bindings come from buttonCodes in a single createKeyBindings call. handleFrame later
	 * fetches them through connection.keyBindings, indexed by each code.
	 */
	public Ipega9017SHidDevice(BluetoothDeviceConnection pConnection, BluetoothDeviceManager manager) throws Exception {
		super(pConnection, manager, byteToIntMap);
		pConnection.addressPrefix = "bt_ip9017h:";
		this.closeOnError = false;
		axisX = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.X, 0, 255, 32, 127, false);
		axisY = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.Y, 0, 255, 32, 127, false);
		axisZ = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.Z, 0, 255, 32, 127, false);
		axisRz = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.RZ, 0, 255, 32, 127, false);
		pConnection.getConfiguration().getAxisPairs().add(new AxisPair(axisX, axisY));
		pConnection.getConfiguration().getAxisPairs().add(new AxisPair(axisZ, axisRz));
		dpadUp = pConnection.createKeyBinding(KeyCode.DPAD_UP);
		dpadDown = pConnection.createKeyBinding(KeyCode.DPAD_DOWN);
		dpadLeft = pConnection.createKeyBinding(KeyCode.DPAD_LEFT);
		dpadRight = pConnection.createKeyBinding(KeyCode.DPAD_RIGHT);

		pConnection.createKeyBindings(buttonCodes);
	}

	@Override
	protected final boolean handleFrame(final byte network, final byte command, final byte[] data, final int length) throws Exception {
		boolean isEventLoggable = false;
		if (command == 7) {
			// Every command 7 frame is reported as loggable, even when nothing changed.
			isEventLoggable |= true;
			boolean isStickEvent = false;
			final int xAxis = data[0] & 0xFF;
			if (this.axisX.value != xAxis) {
				this.axisX.value = xAxis;
				isStickEvent = true;
				InputDispatcher.writer.writeEvent(this.axisX.code, xAxis, connection);
			}
			final int yAxis = data[1] & 0xFF;
			if (this.axisY.value != yAxis) {
				this.axisY.value = yAxis;
				isStickEvent = true;
				InputDispatcher.writer.writeEvent(this.axisY.code, yAxis, connection);
			}
			final int zAxis = data[2] & 0xFF;
			if (this.axisZ.value != zAxis) {
				this.axisZ.value = zAxis;
				isStickEvent = true;
				InputDispatcher.writer.writeEvent(this.axisZ.code, zAxis, connection);
			}
			final int rzAxis = data[3] & 0xFF;
			if (this.axisRz.value != rzAxis) {
				this.axisRz.value = rzAxis;
				isStickEvent = true;
				InputDispatcher.writer.writeEvent(this.axisRz.code, rzAxis, connection);
			}
			// Here the SYN_REPORT covers the axis events only and is sent before the hat and
			// buttons are processed.
			if (isStickEvent) {
				InputDispatcher.writer.writeReport(SynCode.SYN_REPORT.code, this.connection);
			}
			final int hatStateNew = data[4] & 0x0F;
			if (hatStateNew != this.hatState) {
				// Bits 1, 2, 4 and 8 of the codeMap entry drive right, left, down and up. They are
				// applied only when the nibble changed.
				final int mods = InputLogger.codeMap[hatStateNew];
				updateButton(mods & 1, dpadRight);
				updateButton(mods & 2, dpadLeft);
				updateButton(mods & 4, dpadDown);
				updateButton(mods & 8, dpadUp);
				this.hatState = hatStateNew;
				isEventLoggable = true;
			}

			// data[5] is the high byte. The loop reads bit i for buttonCodes[i] from bit 0 upward
			// and also shifts past null entries, which keeps positions aligned. Example: data[6] =
			// 0x02 presses Start, and data[5] = 0x01 presses X because that is bit 8.
			int buttonState = ((data[5] & 0xFF) << 8 | (data[6] & 0xFF));
			for (int i = 0; i < 16; i++) {
				final KeyCode keyCode = buttonCodes[i];
				if (keyCode != null) {
					isEventLoggable |= updateButton(buttonState & 0x01, connection.keyBindings[keyCode.code]);
				}
				buttonState >>>= 0x01;
			}
		} else {
			// Frames with any other command are logged with a label that includes the command
			// number and never count as loggable input.
			InputLogger.logInputDataLabeled("X " + (int) command, data, this.connection, 8);
			isEventLoggable = false;
		}
		return isEventLoggable;
	}

	/**
	 * Returns the public static deviceName shared by all instances.
	 */
	@Override
	public final String getDeviceName() {
		return deviceName;
	}

	/**
	 * Nothing is done when the socket opens.
	 */
	@Override
	public final void onSocketOpened(final byte[] data, final BluetoothSocket socket2, BluetoothDeviceConnection conn2)
			throws Exception {}
}
