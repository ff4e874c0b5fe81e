/*
 * Describes a different WamoPro/G910 firmware as a report-mapped device: it does not parse frames
 * itself but fills the ReportMappedDevice base with four stick axes and a table of key mappings.
 * It also sets the base's channel range and retry count. onSocketOpened logs the handshake bytes,
 * keeps the socket's output stream and replies to the handshake on it. beforeRead adds nothing
 * beyond the base behaviour.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth.wamo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Handshake;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.ReportMappedDevice;

import java.io.IOException;
import java.util.UUID;

public class WamoProNov13Device extends ReportMappedDevice {
  private static final String TAG = WamoProNov13Device.class.getSimpleName();
  public static String deviceName = "WamoPro/G910 SPP FW_NOV2013 (Y Mode)";

  /**
   * Returns false for any device, whatever its properties.
   */
  public static boolean accepts(BluetoothDevice device) {
    return false;
  }

  public WamoProNov13Device(BluetoothDeviceConnection device, BluetoothDeviceManager manager) throws Exception {
    super(device, manager);
    device.addressPrefix = "bt_wamo_n13:";

    // These are base-class fields, set here in the constructor: channels 1 to 30 and two retries.
    minChannel = 1;
    maxChannel = 30;
    retryCount = 2;

    // Only the two sticks are axes here. L2 and R2 arrive through mapKey as buttons, whereas the
    // Dec13 class reads the triggers as brake and gas axes.
    axes = new Axis[4];
    axes[0] = BluetoothDeviceConnection.createAxis(device, AxisCode.X, 0, 255, 32, 127, false);
    axes[1] = BluetoothDeviceConnection.createAxis(device, AxisCode.Y, 0, 255, 32, 127, false);
    axes[2] = BluetoothDeviceConnection.createAxis(device, AxisCode.Z, 0, 255, 32, 127, false);
    axes[3] = BluetoothDeviceConnection.createAxis(device, AxisCode.RZ, 0, 255, 32, 127, false);


    device.getIdentity().getAxisPairs().add(new AxisPair(axes[0], axes[1]));
    device.getIdentity().getAxisPairs().add(new AxisPair(axes[2], axes[3]));

    // Each key is registered with the base together with two values, and both are passed through
    // unchanged.
    super.mapKey(KeyCode.DPAD_UP, 5, 0x45);
    super.mapKey(KeyCode.DPAD_DOWN, 2, 0x42);
    super.mapKey(KeyCode.DPAD_LEFT, 4, 0x44);
    super.mapKey(KeyCode.DPAD_RIGHT, 3, 0x43);
    super.mapKey(KeyCode.BTN_A, 1, 0x41);
    super.mapKey(KeyCode.BTN_B, 10, 0x4A);
    super.mapKey(KeyCode.BTN_X, 8, 0x48);
    super.mapKey(KeyCode.BTN_Y, 9, 0x49);
    super.mapKey(KeyCode.BTN_L1, 7, 0x47);
    super.mapKey(KeyCode.BTN_R1, 6, 0x46);
    super.mapKey(KeyCode.BTN_START, 11, 0x4B);
    super.mapKey(KeyCode.BTN_SELECT, 12, 0x4C);
    super.mapKey(KeyCode.BTN_L2, 13, 0x4D);
    super.mapKey(KeyCode.BTN_R2, 14, 0x4E);
    super.mapKey(KeyCode.BTN_THUMBL, 15, 0x4F);
    super.mapKey(KeyCode.BTN_THUMBR, 21, 0x25);
  }

  @Override
  public final String getDeviceName() {
    return deviceName;
  }

  @Override
  public final UUID uuidOf(BluetoothDevice device) {
    return BluetoothDeviceConnection.SERIAL_PORT_UUID;
  }

  @Override
  public final void beforeRead() throws IOException {
    // Only delegates to the base; unlike the Dec13 class, no acknowledgement packet is sent.
    super.beforeRead();
  }

  @Override
  public final void onSocketOpened(byte[] magic, BluetoothSocket socket, BluetoothDeviceConnection deviceConn) throws Exception {
    // The handshake bytes are logged before the stream is opened, so they are recorded even if the
    // reply fails.
    InputLogger.logInputData(magic, deviceConn, 15);

    outputStream = socket.getOutputStream();
    Handshake.replyToHandshake(magic, outputStream);
  }


}
