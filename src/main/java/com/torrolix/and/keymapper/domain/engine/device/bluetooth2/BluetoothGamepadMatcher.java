/*
 * Decides whether a Bluetooth device is the generic gamepad by comparing its US-locale upper-cased
 * name exactly. A null device or a null name never matches.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public final class BluetoothGamepadMatcher {
	public static String deviceName = "Ipega9017 HID";

	public static boolean matchesBluetoothGamepad(BluetoothDevice bluetoothDevice) {
		return (bluetoothDevice == null || bluetoothDevice.getName() == null) ? false : bluetoothDevice.getName().toUpperCase(Locale.US).equals("BLUETOOTH GAMEPAD");
	}

}
