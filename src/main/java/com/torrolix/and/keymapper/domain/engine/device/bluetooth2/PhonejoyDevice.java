/*
 * Configures a Bluetooth gamepad for the ReportMappedDevice base class by registering report byte
 * codes rather than parsing input itself. The constructor sets the connection's address prefix,
 * builds four axes and groups them into two stick pairs, then registers two report codes for each
 * key with mapKey. The static isPhonejoyDevice test decides from a discovered device's name
 * whether this class applies.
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

public class PhonejoyDevice extends ReportMappedDevice {
  public static String NAME = "Phonejoy";

  @Override
  public final String getDeviceName() {
    return NAME;
  }

  public PhonejoyDevice(BluetoothDeviceConnection connection,
    BluetoothDeviceManager deviceManager) throws Exception {
    super(connection, deviceManager);

    connection.addressPrefix = "bt_phoj:";

    // Each axis spans -127 to 127, with 0 as the fifth argument and 32 as the axisFlat argument;
    // the four axes also fill the inherited axes array and are grouped X/Y and Z/RZ below.
    int axisFlat = 32;
    axes = new Axis[4];
    axes[0] = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, -127, 127, axisFlat, 0, false);
    axes[1] = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, -127, 127, axisFlat, 0, false);
    axes[2] = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, -127, 127, axisFlat, 0, false);
    axes[3] = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, -127, 127, axisFlat, 0, false);
    connection.getIdentity().getAxisPairs().add(new AxisPair(axes[0], axes[1]));
    connection.getIdentity().getAxisPairs().add(new AxisPair(axes[2], axes[3]));

    // Each key gets two report codes, and in this table the second is always the first plus 0x40,
    // e.g. 0xba and 0xfa for DPAD_UP.
    mapKey(KeyCode.DPAD_UP, 0xba, 0xfa);
    mapKey(KeyCode.DPAD_DOWN, 0xbd, 0xfd);
    mapKey(KeyCode.DPAD_LEFT, 0xbb, 0xfb);
    mapKey(KeyCode.DPAD_RIGHT, 0xbc, 0xfc);

    mapKey(KeyCode.BTN_A, 0xb6, 0xf6);
    mapKey(KeyCode.BTN_B, 0xb5, 0xf5);
    mapKey(KeyCode.BTN_X, 0xb7, 0xf7);
    mapKey(KeyCode.BTN_Y, 0xbe, 0xfe);

    mapKey(KeyCode.BTN_L1, 0xb8, 0xf8);
    mapKey(KeyCode.BTN_R1, 0xb9, 0xf9);

    mapKey(KeyCode.BTN_START, 0xb4, 0xf4);
    mapKey(KeyCode.BTN_SELECT, 0xb3, 0xf3);

    mapKey(KeyCode.BTN_L2, 0xb1, 0xf1);
    mapKey(KeyCode.BTN_R2, 0xb2, 0xf2);

    mapKey(KeyCode.W, 0xa1, 0xe1);
    mapKey(KeyCode.S, 0xa2, 0xe2);
    mapKey(KeyCode.A, 0xa3, 0xe3);
    mapKey(KeyCode.D, 0xa4, 0xe4);

    mapKey(KeyCode.I, 0xa5, 0xe5);
    mapKey(KeyCode.K, 0xa6, 0xe6);
    mapKey(KeyCode.J, 0xa7, 0xe7);
    mapKey(KeyCode.L, 0xa8, 0xe8);
  }

  public static boolean isPhonejoyDevice(BluetoothDevice device) {
    // The name is upper-cased under the US locale, so any letter case of the name matches; a null
    // device or null name returns false before getName's result is used.
    return device != null && device.getName() != null && device.getName().toUpperCase(Locale.US).contains("PHONEJOY");
  }
}
