/*
 * Decodes the fixed-layout serial frames of one WamoPro/G910 firmware into axis and key events.
 * onSocketOpened keeps the socket's output stream and answers the controller's handshake.
 * beforeRead then writes an acknowledgement on that same stream, so it depends on onSocketOpened
 * having run first. The constructor registers four stick axes, two trigger axes and fourteen key
 * bindings on the device connection. findFrameEnd reads each complete frame, writes only the axes
 * whose value changed followed by one sync report, and passes each of the fourteen mapped button
 * bits to setKeyState.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth.wamo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.BluetoothConnection;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Handshake;

import java.io.IOException;
import java.util.UUID;

public class WamoProDec13Device extends BluetoothConnection {
  private static final String TAG = WamoProDec13Device.class.getSimpleName();
  /**
   * Public and non-final; getDeviceName returns whatever this field holds at the time of the call.
   */
  public static String deviceName = "WamoPro/G910 SPP FW_DEC2013 (Y Mode)";

  /**
   * Returns false for any device, whatever its properties.
   */
  public static boolean accepts(BluetoothDevice device) {
    return false;
  }

  /**
   * Each Axis keeps the value last written in its value field, and findFrameEnd compares against
   * it to emit only changes.
   */
  private Axis leftStickX, leftStickY, rightStickX, rightStickY, brakeAxis, gasAxis;
  private KeyBinding btnA, btnB, btnX, btnY, btnStart, btnSelect, dpadUp, dpadDown, dpadLeft, dpadRight, btnR1, btnL1, btnThumbL, btnThumbR;

  public WamoProDec13Device(BluetoothDeviceConnection device, BluetoothDeviceManager manager) throws Exception {
    super(device, manager);
    // Tags this connection's address with a prefix particular to this class; the Nov13 class sets
    // a different one.
    device.addressPrefix = "bt_wamo_d13:";

    leftStickX = BluetoothDeviceConnection.createAxis(device, AxisCode.X, 0, 255, 32, 127, false);
    leftStickY = BluetoothDeviceConnection.createAxis(device, AxisCode.Y, 0, 255, 32, 127, false);
    rightStickX = BluetoothDeviceConnection.createAxis(device, AxisCode.Z, 0, 255, 32, 127, false);
    rightStickY = BluetoothDeviceConnection.createAxis(device, AxisCode.RZ, 0, 255, 32, 127, false);

    // The trigger axes are created with 127 where the sticks use 255, which matches the halved
    // trigger bytes that findFrameEnd produces.
    brakeAxis = BluetoothDeviceConnection.createAxis(device, AxisCode.BRAKE, 0, 127, 32, 0, false);
    gasAxis = BluetoothDeviceConnection.createAxis(device, AxisCode.GAS, 0, 127, 32, 0, false);

    dpadUp = device.addBinding(KeyCode.DPAD_UP);
    dpadDown = device.addBinding(KeyCode.DPAD_DOWN);
    dpadLeft = device.addBinding(KeyCode.DPAD_LEFT);
    dpadRight = device.addBinding(KeyCode.DPAD_RIGHT);

    btnA = device.addBinding(KeyCode.BTN_A);
    btnB = device.addBinding(KeyCode.BTN_B);
    btnX = device.addBinding(KeyCode.BTN_X);
    btnY = device.addBinding(KeyCode.BTN_Y);
    btnSelect = device.addBinding(KeyCode.BTN_SELECT);
    btnStart = device.addBinding(KeyCode.BTN_START);
    btnL1 = device.addBinding(KeyCode.BTN_L1);
    btnR1 = device.addBinding(KeyCode.BTN_R1);
    btnThumbL = device.addBinding(KeyCode.BTN_THUMBL);
    btnThumbR = device.addBinding(KeyCode.BTN_THUMBR);

    // Groups left X/Y and right X/Y as two stick pairs on the device identity.
    device.getIdentity().getAxisPairs().add(new AxisPair(leftStickX, leftStickY));
    device.getIdentity().getAxisPairs().add(new AxisPair(rightStickX, rightStickY));
  }

  @Override
  public final String getDeviceName() {
    return deviceName;
  }

  @Override
  public final UUID uuidOf(BluetoothDevice device) {
    // Returns the serial port UUID for every device, so the link is always an SPP socket.
    return BluetoothDeviceConnection.SERIAL_PORT_UUID;
  }

  @Override
  public final void beforeRead() throws IOException {
    super.beforeRead();
    // The acknowledgement goes out after the base class's pre-read work and is flushed so it is
    // sent before reading begins.
    outputStream.write(Handshake.ackPacket);
    outputStream.flush();
  }

  @Override
  public final void onSocketOpened(byte[] magic, BluetoothSocket socket, BluetoothDeviceConnection deviceConn) throws Exception {
    // Stored before the handshake reply because both that reply and the later beforeRead
    // acknowledgement write to this stream.
    this.outputStream = socket.getOutputStream();
    Handshake.replyToHandshake(magic, outputStream);
  }


  @Override
  protected final int findFrameEnd(byte[] buffer, int frameEnd) {
    // Indexes up to 11 are read, so parsing waits until frameEnd shows at least 12 bytes have
    // arrived.
    if (frameEnd > 11) {
      boolean changed = false;
      // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes 255 rather than
      // -1.
      int x = (0xff & buffer[4]);
      int y = (0xff & buffer[5]);
      int rx = (0xff & buffer[6]);
      int ry = (0xff & buffer[7]);

      // Trigger bytes are halved into 0..127: raw 0xFF gives 255 >> 1 = 127 and raw 0x81 gives 64,
      // so the cast to byte never yields a negative value.
      byte brake = (byte) ((0xFF & buffer[8]) >> 1);
      byte gas = (byte) ((0xFF & buffer[9]) >> 1);

      // The stored value is updated before writing, so the next frame compares against what was
      // just sent.
      if (leftStickX.value != x) {
        leftStickX.value = x;
        engine.writer.writeAxis(leftStickX.code, x, connection);
        changed = true;
      }
      if (leftStickY.value != y) {
        leftStickY.value = y;
        engine.writer.writeAxis(leftStickY.code, y, connection);
        changed = true;
      }
      if (rightStickX.value != rx) {
        rightStickX.value = rx;
        engine.writer.writeAxis(rightStickX.code, rx, connection);
        changed = true;
      }
      if (rightStickY.value != ry) {
        rightStickY.value = ry;
        engine.writer.writeAxis(rightStickY.code, ry, connection);
        changed = true;
      }
      if (brakeAxis.value != brake) {
        brakeAxis.value = brake;
        engine.writer.writeAxis(brakeAxis.code, brake, connection);
        changed = true;
      }
      if (gasAxis.value != gas) {
        gasAxis.value = gas;
        engine.writer.writeAxis(gasAxis.code, gas, connection);
        changed = true;
      }
      // A single SYN_REPORT closes all axis changes of this frame; a frame with no axis change
      // writes no sync.
      if (changed)
        engine.writer.writeSync(SynCode.SYN_REPORT.code, connection);

      // Button bits, big-endian over bytes 10 and 11
      int btns = ((((0xFF & buffer[10]) << 8)) | ((0xFF & buffer[11]) << 0));

      // Every mapped key's state is passed on every complete frame, whether it is pressed or not.
      int btnStartVal = (btns >> 0) & 0x01;
      setKeyState(btnStartVal, btnStart);
      int btnSelectVal = (btns >> 1) & 0x01;
      setKeyState(btnSelectVal, btnSelect);

      // Bits 2 and 3 are not read.
      int btnThumbRVal = (btns >> 4) & 0x01;
      setKeyState(btnThumbRVal, btnThumbR);

      int btnR1Val = (btns >> 5) & 0x01;
      setKeyState(btnR1Val, btnR1);
      int btnThumbLVal = (btns >> 6) & 0x01;
      setKeyState(btnThumbLVal, btnThumbL);
      int btnL1Val = (btns >> 7) & 0x01;
      setKeyState(btnL1Val, btnL1);


      int btnBVal = (btns >> 8) & 0x01;
      setKeyState(btnBVal, btnB);
      int btnYVal = (btns >> 9) & 0x01;
      setKeyState(btnYVal, btnY);
      int btnXVal = (btns >> 10) & 0x01;
      setKeyState(btnXVal, btnX);
      int btnAVal = (btns >> 11) & 0x01;
      setKeyState(btnAVal, btnA);


      int btnDpadRightVal = (btns >> 12) & 0x01;
      setKeyState(btnDpadRightVal, dpadRight);
      int btnDpadLeftsVal = (btns >> 13) & 0x01;
      setKeyState(btnDpadLeftsVal, dpadLeft);
      int btnDpadDownVal = (btns >> 14) & 0x01;
      setKeyState(btnDpadDownVal, dpadDown);
      int btnDpadUpVal = (btns >> 15) & 0x01;
      setKeyState(btnDpadUpVal, dpadUp);

      // Returning 0 after a complete frame makes the next frame start fresh; a shorter buffer
      // returns its count unchanged so bytes keep accumulating.
      frameEnd = 0;
    }
    return frameEnd;
  }


}
