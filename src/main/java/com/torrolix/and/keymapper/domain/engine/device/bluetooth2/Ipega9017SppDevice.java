/*
 * Configures a Bluetooth serial controller on top of ReportMappedDevice, which does the report
 * decoding. The constructor creates four stick axes paired as X/Y and Z/Rz and registers twelve
 * keys through mapKey. A static matcher recognizes the device by its class and name.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.Locale;

public class Ipega9017SppDevice extends ReportMappedDevice {
	@SuppressWarnings("unused")
	private static final String TAG = Ipega9017SppDevice.class.getSimpleName();
	public static String deviceName = "Ipega9017S SPP (Y Mode)";

	/**
	 * Requires a major class and a device class both equal to 7936 and a name that contains "IPEGA
	 * GAMEPAD CONTROLLER" after US-locale upper-casing. Unlike the HID matcher, it takes no
	 * serviceConn flag.
	 */
	public static boolean matchesIpegaSpp(BluetoothDevice bluetoothDevice) {
		return (bluetoothDevice != null && (bluetoothDevice.getBluetoothClass().getMajorDeviceClass() == 7936)
				&& (bluetoothDevice.getBluetoothClass().getDeviceClass() == 7936) && (bluetoothDevice.getName() != null) && bluetoothDevice.getName()
				.toUpperCase(Locale.US).contains("IPEGA GAMEPAD CONTROLLER"));
	}

	public Ipega9017SppDevice(BluetoothDeviceConnection pConnection, BluetoothDeviceManager manager) throws Exception {
		super(pConnection, manager);
		pConnection.addressPrefix = "bt_ip9017s:";

		// Fills the inherited axes array with four axes, each spanning 0 to 255.
		axes = new Axis[4];
		axes[0] = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.X, 0, 255, 32, 127, false);
		axes[1] = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.Y, 0, 255, 32, 127, false);
		axes[2] = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.Z, 0, 255, 32, 127, false);
		axes[3] = BluetoothDeviceConnection.createAxis(pConnection, AxisCode.RZ, 0, 255, 32, 127, false);

		pConnection.getConfiguration().getAxisPairs().add(new AxisPair(axes[0], axes[1]));
		pConnection.getConfiguration().getAxisPairs().add(new AxisPair(axes[2], axes[3]));

		// Each key gets a number from 1 to 12 and the letter at the same alphabet position, from 1
		// with 'A' through 12 with 'L'. No number or letter is used twice.
		super.mapKey(KeyCode.DPAD_UP, 5, 'E');
		super.mapKey(KeyCode.DPAD_DOWN, 2, 'B');
		super.mapKey(KeyCode.DPAD_LEFT, 4, 'D');
		super.mapKey(KeyCode.DPAD_RIGHT, 3, 'C');
		super.mapKey(KeyCode.BTN_A, 1, 'A');
		super.mapKey(KeyCode.BTN_B, 10, 'J');
		super.mapKey(KeyCode.BTN_X, 8, 'H');
		super.mapKey(KeyCode.BTN_Y, 9, 'I');
		super.mapKey(KeyCode.BTN_L1, 7, 'G');
		super.mapKey(KeyCode.BTN_R1, 6, 'F');
		super.mapKey(KeyCode.BTN_START, 11, 'K');
		super.mapKey(KeyCode.BTN_SELECT, 12, 'L');
	}

	/**
	 * Returns the public static deviceName shared by all instances.
	 */
	@Override
	public final String getDeviceName() {
		return deviceName;
	}
}
