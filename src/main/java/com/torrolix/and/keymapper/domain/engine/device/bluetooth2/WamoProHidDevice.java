/*
 * Decodes a gamepad's framed stream on top of the BluetoothStreamDevice base class, which receives
 * the static keyCodes table and hands frames to the handleFrame override. Only frame type 0x07 is
 * decoded: four stick bytes, a hat byte and a 16-bit button word become axis events, one sync
 * report and a key state for each binding. The constructor creates the four stick axes and
 * registers the d-pad and button keys that handleFrame looks up. isWamoHidDevice filters
 * discovered devices by the scanHID flag, name, address prefix and Bluetooth class.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.InputSystem;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.HashMap;
import java.util.Locale;

public class WamoProHidDevice extends BluetoothStreamDevice {
  public static String NAME = "WamoPro/G910 HID (X Mode)";

  @Override
  public final String getDeviceName() {
    return NAME;
  }

  private final static KeyCode[] dpadKeys = {KeyCode.DPAD_UP, KeyCode.DPAD_RIGHT, KeyCode.DPAD_DOWN, KeyCode.DPAD_LEFT};

  /**
   * Indexed by the hat byte 0 to 7; each entry is a bit set in dpadKeys order (bit 0 up, bit 1
   * right, bit 2 down, bit 3 left), so index 1, which is 1|2, presses up and right together.
   */
  private final static byte[] hatMap = {1, 1 | 2, 2, 2 | 4, 4, 4 | 8, 8, 8 | 1};

  /**
   * Position i matches bit i of the button word built in handleFrame, counted from the least
   * significant bit of frame[6]; null slots are bits with no key attached.
   */
  private final static KeyCode[] buttonKeys = {KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_SELECT, KeyCode.BTN_START,
    null, null, null, null, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_THUMBL, KeyCode.BTN_X, KeyCode.BTN_Y,
    KeyCode.BTN_THUMBR, KeyCode.BTN_L1, KeyCode.BTN_R1};

  private Axis leftStickX;
  private Axis leftStickY;
  private Axis rightStickX;
  private Axis rightStickY;

  /**
   * Static, so one map is shared by every instance; it is handed to the base constructor and its
   * only key is frame type 0x07, the one handleFrame accepts.
   */
  static HashMap<Byte, Integer> keyCodes = new HashMap<>();

  static {
    keyCodes.put((byte) 0x07, 8);
  }

  /**
   * Nothing is written when the socket opens, so this mode runs no handshake.
   */
  @Override
  public final void onSocketOpened(byte[] data, BluetoothSocket socket, BluetoothDeviceConnection device) throws Exception {
  }

  @Override
  protected final boolean handleFrame(byte start, byte frameType, byte[] frame, int length) throws Exception {
    boolean frameHandled = true;

    if (frameType == 0x07) {
      int changed = 0;

      // Each stick byte is read unsigned, 0 to 255, matching the axis range; an event is written
      // only when the value differs from the stored one, and a single SYN_REPORT follows if any
      // stick changed.
      int val = frame[0] & 0xff;
      if (leftStickX.value != val) {
        leftStickX.value = val;
        InputSystem.writer.writeEvent(leftStickX.code, val, connection);
        changed = 1;
      }
      val = frame[1] & 0xff;
      if (leftStickY.value != val) {
        leftStickY.value = val;
        InputSystem.writer.writeEvent(leftStickY.code, val, connection);
        changed = 1;
      }
      val = frame[2] & 0xff;
      if (rightStickX.value != val) {
        rightStickX.value = val;
        InputSystem.writer.writeEvent(rightStickX.code, val, connection);
        changed = 1;
      }
      val = frame[3] & 0xff;
      if (rightStickY.value != val) {
        rightStickY.value = val;
        InputSystem.writer.writeEvent(rightStickY.code, val, connection);
        changed = 1;
      }
      if (changed != 0) {
        InputSystem.writer.writeEvent(SynCode.SYN_REPORT.code, connection);
      }
      int hat;
      // 0x88 releases all four directions; any other value indexes hatMap, so it is expected to be
      // 0 to 7. The loop shifts out one bit per dpadKeys entry, e.g. hat byte 3 gives 2|4, so
      // right and down get 1 and up and left get 0.
      if ((frame[4] & 0xff) == 0x88) {
        hat = 0;
      } else {
        hat = hatMap[frame[4] & 0xff];
      }
      for (int i = 0; i < 4; i++) {
        sendKeyState(hat & 0x01, connection.keys[dpadKeys[i].code]);
        hat >>>= 1;
      }
      // frame[5] is the high byte, so bit 0 comes from frame[6]; e.g. frame[5]=0x01 and
      // frame[6]=0x00 give 0x0100, bit 8, BTN_A. Null slots are still shifted past so later bits
      // stay aligned with buttonKeys.
      int val2 = (frame[5] & 0xff) << 8 | (frame[6] & 0xff);
      for (int i = 0; i < 16; i++) {
        if (buttonKeys[i] != null) {
          sendKeyState(val2 & 0x01, connection.keys[buttonKeys[i].code]);
        }
        val2 >>>= 1;
      }
    } else {
      frameHandled = false;
    }
    return frameHandled;
  }

  public static boolean isWamoHidDevice(BluetoothDevice device, boolean scanHID) {
    // scanHID is tested first, so nothing is read from the device when it is false. Because &&
    // binds tighter than ||, the Ipega exclusion applies only to names containing "Gamepad", and
    // both of those checks are case-sensitive; a null or empty name passes the name test.
    return device != null && scanHID
      && (device.getName() == null || device.getName().equals("") || device.getName().toUpperCase(Locale.US).contains("WAMO") || device.getName().contains("Gamepad") && !device.getName().contains("Ipega"))
      && (device.getAddress().startsWith("00:17") || device.getAddress().startsWith("58:32"))
      && device.getBluetoothClass().toString().equals("2540");
  }

  public WamoProHidDevice(BluetoothDeviceConnection connection,
    BluetoothDeviceManager deviceManager) throws Exception {
    super(connection, deviceManager, keyCodes);

    connection.addressPrefix = "bt_wamh:";
    this.closeOnError = false;

    int axisFlat = 32;
    // The sticks span 0 to 255 with 127 as the fifth argument, so the raw unsigned bytes written
    // in handleFrame fall inside the range.
    leftStickX = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, 0, 255, axisFlat, 127, false);
    leftStickY = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, 0, 255, axisFlat, 127, false);
    rightStickX = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, 0, 255, axisFlat, 127, false);
    rightStickY = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, 0, 255, axisFlat, 127, false);

    connection.getIdentity().getAxisPairs().add(new AxisPair(leftStickX, leftStickY));
    connection.getIdentity().getAxisPairs().add(new AxisPair(rightStickX, rightStickY));

    connection.addBindings(dpadKeys);
    connection.addBindings(buttonKeys);
  }
}
