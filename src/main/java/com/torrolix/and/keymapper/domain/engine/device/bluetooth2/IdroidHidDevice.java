/*
 * Turns frames from a Bluetooth HID controller into axis and key events written through
 * InputDispatcher.writer. The overridden handleFrame decodes command 7 frames as full stick, hat
 * and button reports in one of two byte layouts. The layout is chosen from the first such frame
 * and remembered in mode. Command 1 frames are decoded as single button codes looked up in
 * buttonMap. Axis values and hatState persist between frames, so only changed values are written,
 * and a batch of axis changes is closed with a SYN_REPORT. handleFrame returns true when the hat
 * or an axis changed or any updateButton call returned true.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;
import com.torrolix.and.keymapper.domain.input.Axis;

import java.util.HashMap;

public class IdroidHidDevice extends BluetoothStreamDevice {
	protected static final String TAG = IdroidHidDevice.class.getSimpleName();
	public static String deviceName = "Idroid HID";
	/**
	 * Table handed to the superclass constructor, mapping command bytes 1, 6 and 7 each to 8.
	 */
	static HashMap<Byte, Integer> byteToIntMap;
	static {
		byteToIntMap = new HashMap<Byte, Integer>();
		byteToIntMap.put((byte) 1, 8);
		byteToIntMap.put((byte) 6, 8);
		byteToIntMap.put((byte) 7, 8);
	}

	/**
	 * Matches only when serviceConn is true and the name equals "idroid:con" exactly, case
	 * included, unlike the upper-casing name checks of the other matchers.
	 */
	public static boolean matchesIdroidConnection(BluetoothDevice bluetoothDevice, boolean serviceConn) {
		return (bluetoothDevice != null && serviceConn && (bluetoothDevice.getName() != null) && bluetoothDevice.getName().equals("idroid:con"));
	}

	private final Axis axisX;
	private final Axis axisY;
	private final Axis axisZ;
	private final Axis axisRz;
	private final Axis brakeAxis;
	private final Axis gasAxis;
	private final KeyBinding dpadUp;
	private final KeyBinding dpadDown;
	private final KeyBinding dpadLeft;
	private final KeyBinding dpadRight;
	private final KeyBinding btnA;
	private final KeyBinding btnB;
	private final KeyBinding btnX;
	private final KeyBinding btnY;
	private final KeyBinding btnSelect;
	private final KeyBinding btnStart;
	private final KeyBinding btnThumbL;
	private final KeyBinding btnThumbR;
	private final KeyBinding btnL1;
	private final KeyBinding btnR1;
	private final PadBinding[] buttonMap;
	/**
	 * Report layout is -1 until detected, 0 for the layout decoded by processPacket, and 1 for the
	 * layout decoded inline in handleFrame. Once set to 0 or 1 it is never reassigned. While it
	 * stays -1, detection runs again on every command 7 frame.
	 */
	private int mode = -1;
	/**
	 * Last hat nibble seen. Because it starts at 0, a first report with hat value 0 sends no d-pad
	 * updates.
	 */
	private int hatState;

	/**
	 * Sets the "bt_idrh:" address prefix and clears closeOnError, then creates every axis and
	 * binding that handleFrame later reads. Stick axes are given 0 to 255, the unsigned byte range
	 * read from data, and the brake and gas axes are given 0 to 127.
	 */
	public IdroidHidDevice(BluetoothDeviceConnection pConnection, BluetoothDeviceManager manager) throws Exception {
		super(pConnection, manager, byteToIntMap);
		pConnection.addressPrefix = "bt_idrh:";
		this.closeOnError = false;
		axisX = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.X, 0, 255, 32, 127, false);
		axisY = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.Y, 0, 255, 32, 127, false);
		axisZ = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.Z, 0, 255, 32, 127, false);
		axisRz = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.RZ, 0, 255, 32, 127, false);
		brakeAxis = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.BRAKE, 0, 127, 32, 0, false);
		gasAxis = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.GAS, 0, 127, 32, 0, false);
		dpadUp = pConnection.createKeyBinding(KeyCode.DPAD_UP);
		dpadDown = pConnection.createKeyBinding(KeyCode.DPAD_DOWN);
		dpadLeft = pConnection.createKeyBinding(KeyCode.DPAD_LEFT);
		dpadRight = pConnection.createKeyBinding(KeyCode.DPAD_RIGHT);
		btnA = pConnection.createKeyBinding(KeyCode.BTN_A);
		btnB = pConnection.createKeyBinding(KeyCode.BTN_B);
		btnX = pConnection.createKeyBinding(KeyCode.BTN_X);
		btnY = pConnection.createKeyBinding(KeyCode.BTN_Y);
		btnSelect = pConnection.createKeyBinding(KeyCode.BTN_SELECT);
		btnStart = pConnection.createKeyBinding(KeyCode.BTN_START);
		btnL1 = pConnection.createKeyBinding(KeyCode.BTN_L1);
		btnR1 = pConnection.createKeyBinding(KeyCode.BTN_R1);
		btnThumbL = pConnection.createKeyBinding(KeyCode.BTN_THUMBL);
		btnThumbR = pConnection.createKeyBinding(KeyCode.BTN_THUMBR);
		// buttonMap is indexed by raw byte values from command 1 frames. IcadeDevice.buildBindings
		// decides from this argument order which value selects which binding.
		buttonMap = IcadeDevice.buildBindings(dpadUp, dpadDown, dpadLeft, dpadRight, btnB, btnX, btnL1, btnY, btnA, btnR1, btnSelect, btnStart);
		// Registers X/Y and Z/Rz as the two stick pairs in the connection configuration.
		pConnection.getConfiguration().getAxisPairs().add(new AxisPair(axisX, axisY));
		pConnection.getConfiguration().getAxisPairs().add(new AxisPair(axisZ, axisRz));
	}

	@Override
	protected final boolean handleFrame(final byte network, final byte command, final byte[] data, final int length) throws Exception {
		boolean isEventLoggable = false;
		// Command 7 carries a full analog report, and the branch taken depends on mode.
		if (command == 7) {
			if (this.mode == 0) {
				isEventLoggable |= processPacket(data);
			} else if (this.mode == 1) {
				{
					boolean isStickEvent = false;
					int brake, gas;
					{
						// Mode 1 layout: bytes 0 to 3 are the two sticks, byte 4 is a shared
						// trigger value, the low nibble of byte 5 is the hat, and bytes 6 and 7
						// are a 16-bit little-endian button word.
						final int xAxis = data[0] & 0xFF;
						final int yAxis = data[1] & 0xFF;
						final int zAxis = data[2] & 0xFF;
						final int rzAxis = data[3] & 0xFF;
						// Combined trigger byte: above the dead zone drives brake, below it drives gas
						int brakeAxis_ = data[4] & 0xFF;
						// Byte values 118 to 138 form a dead zone that releases both triggers.
						// Example: 200 gives brake 72 and gas 0, 100 gives brake 0 and gas 28, and
						// 130 gives both 0.
						if (brakeAxis_ > 138) {
							gas = 0;
							brake = brakeAxis_ - 128;
						} else if (brakeAxis_ < 118) {
							brake = 0;
							gas = 128 - brakeAxis_;
						} else {
							gas = brake = 0;
						}
						// Only the low four bits are used, as an index into InputLogger.codeMap,
						// whose bits 1, 2, 4 and 8 drive right, left, down and up. The d-pad is
						// touched only when the nibble differs from the stored hatState, and a
						// change counts as loggable whatever updateButton returns.
						final int hatStateNew = data[5] & 0x0F;
						if (hatStateNew != this.hatState) {
							final int mods = InputLogger.codeMap[hatStateNew];
							updateButton(mods & 1, dpadRight);
							updateButton((mods & 2), dpadLeft);
							updateButton(mods & 4, dpadDown);
							updateButton((mods & 8), dpadUp);
							this.hatState = hatStateNew;
							isEventLoggable = true;
						}
						// data[6] is the low byte. Bits are consumed from bit 0 upward in the
						// order A, B, X, Y, L1, R1, Select, Start, ThumbL, ThumbR, with one right
						// shift per button. Example: data[6] = 0x81 and data[7] = 0x00 press A and
						// Start and release the rest.
						int buttonState = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
						isEventLoggable |= updateButton(buttonState & 0x01, btnA);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnB);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnX);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnY);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnL1);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnR1);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnSelect);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnStart);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnThumbL);
						buttonState >>>= 0x01;
						isEventLoggable |= updateButton(buttonState & 0x01, btnThumbR);

						// Each axis is stored before its event is written and is written only when
						// it differs from the stored value, so repeated identical reports send
						// nothing.
						if (this.axisX.value != xAxis) {
							isStickEvent = true;
							this.axisX.value = xAxis;
							InputDispatcher.writer.writeEvent(this.axisX.code, xAxis, connection);
						}
						if (this.axisY.value != yAxis) {
							isStickEvent = true;
							this.axisY.value = yAxis;
							InputDispatcher.writer.writeEvent(this.axisY.code, yAxis, connection);
						}
						if (this.axisZ.value != zAxis) {
							isStickEvent = true;
							this.axisZ.value = zAxis;
							InputDispatcher.writer.writeEvent(this.axisZ.code, zAxis, connection);
						}
						if (this.axisRz.value != rzAxis) {
							isStickEvent = true;
							this.axisRz.value = rzAxis;
							InputDispatcher.writer.writeEvent(this.axisRz.code, rzAxis, connection);
						}
						if (this.brakeAxis.value != brake) {
							isStickEvent = true;
							this.brakeAxis.value = brake;
							InputDispatcher.writer.writeEvent(this.brakeAxis.code, brake, connection);
						}
						if (this.gasAxis.value != gas) {
							isStickEvent = true;
							this.gasAxis.value = gas;
							InputDispatcher.writer.writeEvent(this.gasAxis.code, gas, connection);
						}
						// One SYN_REPORT closes all axis events of the frame. None is sent when
						// only buttons or the hat changed.
						if (isStickEvent) {
							InputDispatcher.writer.writeReport(SynCode.SYN_REPORT.code, connection);
						}
					}

					isEventLoggable |= isStickEvent;
				}
			} else {
				// Report layout is detected from the first packet's trigger bytes
				final int m = data[4] & 0xFF;
				final int o = data[5] & 0xFF;
				// Byte 4 = 0x88 with byte 5 = 0x00 selects mode 0, and byte 4 = 0x80 with byte 5 =
				// 0x88 selects mode 1. Any other pair leaves mode at -1.
				if (m == 0x88 && o == 0x00) {
					this.mode = 0;
				} else if (m == 0x80 && o == 0x88) {
					this.mode = 1;
				}

				// With mode now 1, the frame is passed back into handleFrame so the mode 1 branch
				// decodes it, and the recursion goes only one level deep because mode is no longer
				// -1. For mode 0 and for an undetected layout, processPacket decodes the frame, so
				// the detecting frame still produces events.
				isEventLoggable = this.mode == 1 ? handleFrame(network, command, data, length) : processPacket(data);
			}
		} else if (command == 1) {
			// Command 1 frames shorter than 5 bytes are ignored. From byte 2 on, the first nonzero
			// byte whose unsigned value has a buttonMap entry updates that binding and ends the
			// method with true. Later bytes in the frame are not examined.
			if (length >= 5) {
				for (int d = 2; d < length; d++) {
					if (data[d] != 0x00) {
						final PadBinding mapping = this.buttonMap[data[d] & 0xFF];
						if (mapping != null) {
							updateBinding(mapping.code, mapping.button);
							return true;
						}
					}
				}
			}
		}
		return isEventLoggable;
	}

	/**
	 * Decodes the mode 0 layout: bytes 0 to 3 are the sticks, the low nibble of byte 4 is the hat,
	 * and bytes 5 and 6 are a little-endian button word. It uses the same change tracking as the
	 * mode 1 branch. It returns true when the hat or an axis changed or any updateButton call
	 * returned true.
	 */
	private boolean processPacket(final byte[] data) {
		final int xAxis = data[0] & 0xFF;
		final int yAxis = data[1] & 0xFF;
		final int zAxis = data[2] & 0xFF;
		final int rzAxis = data[3] & 0xFF;

		boolean isEventLoggable = false;
		final int hatStateNew = data[4] & 0x0F;
		if (hatStateNew != this.hatState) {
			final int mods = InputLogger.codeMap[hatStateNew];
			updateButton(mods & 1, dpadRight);
			updateButton(mods & 2, dpadLeft);
			updateButton(mods & 4, dpadDown);
			updateButton(mods & 8, dpadUp);
			this.hatState = hatStateNew;
			isEventLoggable = true;
		}
		// Bit order is 0 X, 1 A, 2 B, 3 Y, 4 L1, 5 R1, 6 brake, 7 gas, 8 Select, 9 Start, 10
		// ThumbL, 11 ThumbR. Example: data[5] = 0x40 and data[6] = 0x02 give brake 127 and Start
		// pressed.
		final int buttonState = (data[6] & 0xFF) << 8 | (data[5] & 0xFF);
		isEventLoggable |= updateButton(buttonState & 0x01, btnX);
		isEventLoggable |= updateButton((buttonState >>> 0x01) & 0x01, btnA);
		isEventLoggable |= updateButton((buttonState >>> 2) & 0x01, btnB);
		isEventLoggable |= updateButton((buttonState >>> 3) & 0x01, btnY);
		isEventLoggable |= updateButton((buttonState >>> 4) & 0x01, btnL1);
		isEventLoggable |= updateButton((buttonState >>> 5) & 0x01, btnR1);
		// Digital triggers map to the full analog range
		final int brake = ((buttonState >>> 6) & 0x01) > 0 ? 127 : 0;
		final int gas = ((buttonState >>> 7) & 0x01) > 0 ? 127 : 0;
		isEventLoggable |= updateButton((buttonState >>> 8) & 0x01, btnSelect);
		isEventLoggable |= updateButton((buttonState >>> 9) & 0x01, btnStart);
		isEventLoggable |= updateButton((buttonState >>> 10) & 0x01, btnThumbL);
		isEventLoggable |= updateButton((buttonState >>> 11) & 0x01, btnThumbR);

		boolean isStickEvent = false;
		if (this.axisX.value != xAxis) {
			this.axisX.value = xAxis;
			isStickEvent = true;
			InputDispatcher.writer.writeEvent(this.axisX.code, xAxis, connection);
		}
		if (this.axisY.value != yAxis) {
			this.axisY.value = yAxis;
			isStickEvent = true;
			InputDispatcher.writer.writeEvent(this.axisY.code, yAxis, connection);
		}
		if (this.axisZ.value != zAxis) {
			this.axisZ.value = zAxis;
			isStickEvent = true;
			InputDispatcher.writer.writeEvent(this.axisZ.code, zAxis, connection);
		}
		if (this.axisRz.value != rzAxis) {
			this.axisRz.value = rzAxis;
			isStickEvent = true;
			InputDispatcher.writer.writeEvent(this.axisRz.code, rzAxis, connection);
		}
		if (this.brakeAxis.value != brake) {
			this.brakeAxis.value = brake;
			isStickEvent = true;
			InputDispatcher.writer.writeEvent(this.brakeAxis.code, brake, connection);
		}
		if (this.gasAxis.value != gas) {
			this.gasAxis.value = gas;
			isStickEvent = true;
			InputDispatcher.writer.writeEvent(this.gasAxis.code, gas, connection);
		}
		// As in mode 1, the SYN_REPORT is sent only when an axis changed.
		if (isStickEvent) {
			InputDispatcher.writer.writeReport(SynCode.SYN_REPORT.code, connection);
		}
		isEventLoggable |= isStickEvent;
		return isEventLoggable;
	}

	/**
	 * Returns the public static deviceName, so reassigning that field changes the name reported by
	 * every instance.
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

	/**
	 * The superclass stop runs first. Streams are closed here only for a user-requested
	 * disconnect.
	 */
	@Override
	public final void requestStop(final boolean isUserDisconnect) {
		super.requestStop(isUserDisconnect);
		if (isUserDisconnect) {
			closeStreams();
		}
	}
}
