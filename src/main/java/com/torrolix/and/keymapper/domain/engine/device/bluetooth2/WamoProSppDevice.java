/*
 * Drives a gamepad over the serial port profile, where the device must be answered with a
 * handshake before useful input. Two private flags give three stages in findFrameEnd: before
 * handshakeDone, each buffer either marks the device identified, triggers a handshake reply, or
 * only gets an ack. After a handshake reply, identified stays false, every buffer is parsed here
 * as a raw state report, and beforeRead sends an ack ahead of each read. Once identified, buffers
 * go to the ReportMappedDevice findFrameEnd, which has the report codes registered in the
 * constructor. onSocketOpened must run before reading, since it sets the output stream that acks
 * and replies use.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.InputSystem;
import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;
import com.torrolix.and.keymapper.support.AppSettings;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class WamoProSppDevice extends ReportMappedDevice {
  private static final String TAG = WamoProSppDevice.class.getSimpleName();

  public static String NAME = "WamoPro/G910 SPP (Y Mode)";

  /**
   * Set once the first buffer has been classified; from then on findFrameEnd skips the logging and
   * the handshake checks.
   */
  private boolean handshakeDone;

  /**
   * Private and set only when the first buffer already looks like a report; no code here sets it
   * after a handshake reply, so such sessions stay on the raw parser.
   */
  private boolean identified;

  /**
   * Copy of the alternate-connection setting taken in the constructor; it selects the openSocket
   * path and, when true, the shorter retryDelay and closeOnError off.
   */
  private boolean alternateConnection;

  @Override
  public final String getDeviceName() {
    return NAME;
  }

  /**
   * Always connects with the serial port profile UUID, whatever the device.
   */
  @Override
  public final UUID uuidOf(BluetoothDevice device) {
    return BluetoothDeviceConnection.SERIAL_PORT_UUID;
  }

  public static boolean isWamoSppDevice(BluetoothDevice device) {
    return device != null
            && (device.getName() == null || device.getName().equals("") || device.getName().toUpperCase(Locale.US).contains("WAMO") || device.getName().contains("Gamepad"))
            && (device.getAddress().startsWith("00:17") || device.getAddress().startsWith("58:32"))
            && device.getBluetoothClass().getMajorDeviceClass() == 7936
            && device.getBluetoothClass().getDeviceClass() == 7936;
  }

  /**
   * alternateConnection is fixed at construction, but the setting is read again here, so
   * connectReflection is used only if the setting is still on; otherwise connectChannels is tried
   * with the serial port UUID.
   */
  @Override
  public final BluetoothSocket openSocket(BluetoothDeviceConnection connection) throws Exception {
    if (!alternateConnection) {
      return super.openSocket(connection);
    } else {
      return AppSettings.getBoolean2("setup_bluetooth_alternate_connection_method", false)
            ? connectReflection(1, 1)
            : connectChannels(BluetoothDeviceConnection.SERIAL_PORT_UUID, 1, 1);
    }
  }

  @Override
  public final void onSocketOpened(byte[] report, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
    // The stream is stored in the inherited outputStream field before the reply, since beforeRead,
    // sendAck and the handshake branch of findFrameEnd all write to it.
    outputStream = socket.getOutputStream();
    Handshake.replyToHandshake(report, outputStream);
  }

  private Axis leftStickX;

  private Axis leftStickY;

  private Axis rightStickX;

  private Axis rightStickY;

  private Axis brake;

  private Axis gas;

  private KeyBinding dpadUp;
  private KeyBinding dpadDown;
  private KeyBinding dpadLeft;
  private KeyBinding dpadRight;
  private KeyBinding btnA;
  private KeyBinding btnB;
  private KeyBinding btnX;
  private KeyBinding btnY;
  private KeyBinding btnL1;
  private KeyBinding btnR1;
  private KeyBinding btnStart;
  private KeyBinding btnSelect;
  private KeyBinding btnThumbL;
  private KeyBinding btnThumbR;

  public WamoProSppDevice(BluetoothDeviceConnection connection,
                          BluetoothDeviceManager deviceManager) throws Exception {
    super(connection, deviceManager);

    connection.addressPrefix = "bt_wamo:";

    alternateConnection = AppSettings.getBoolean2("setup_bluetooth_alternate_connection_method", false);
    if (alternateConnection) {
      retryDelay = 250;
      closeOnError = false;
    }
    int axisFlat = 32;
    axes = new Axis[4];
    // Sticks span 0 to 255 to take raw bytes directly; brake and gas span 0 to 127 because the raw
    // parser halves their bytes. Only the four sticks go into the inherited axes array.
    axes[0] = leftStickX = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, 0, 255, axisFlat, 127, false);
    axes[1] = leftStickY = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, 0, 255, axisFlat, 127, false);
    axes[2] = rightStickX = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, 0, 255, axisFlat, 127, false);
    axes[3] = rightStickY = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, 0, 255, axisFlat, 127, false);
    brake = BluetoothDeviceConnection.createAxis(connection, AxisCode.BRAKE, 0, 127, axisFlat, 0, false);
    gas = BluetoothDeviceConnection.createAxis(connection, AxisCode.GAS, 0, 127, axisFlat, 0, false);

    connection.getIdentity().getAxisPairs().add(new AxisPair(leftStickX, leftStickY));
    connection.getIdentity().getAxisPairs().add(new AxisPair(rightStickX, rightStickY));

    dpadUp = mapKey(KeyCode.DPAD_UP, 0x05, 0x45);
    dpadDown = mapKey(KeyCode.DPAD_DOWN, 0x02, 0x42);
    dpadLeft = mapKey(KeyCode.DPAD_LEFT, 0x04, 0x44);
    dpadRight = mapKey(KeyCode.DPAD_RIGHT, 0x03, 0x43);

    btnA = mapKey(KeyCode.BTN_A, 0x01, 0x41);
    btnB = mapKey(KeyCode.BTN_B, 0x0a, 0x4a);
    btnX = mapKey(KeyCode.BTN_X, 0x08, 0x48);
    btnY = mapKey(KeyCode.BTN_Y, 0x09, 0x49);

    btnL1 = mapKey(KeyCode.BTN_L1, 0x07, 0x47);
    btnR1 = mapKey(KeyCode.BTN_R1, 0x06, 0x46);

    btnStart = mapKey(KeyCode.BTN_START, 0x0b, 0x4b);
    btnSelect = mapKey(KeyCode.BTN_SELECT, 0x0c, 0x4c);

    // Brake and gas are registered through mapButtons with the same two-code form that mapKey
    // takes for keys.
    mapButtons(brake, 0x0d, 0x4d);
    mapButtons(gas, 0x0e, 0x4e);

    btnThumbL = mapKey(KeyCode.BTN_THUMBL, 0x0f, 0x4f);
    btnThumbR = mapKey(KeyCode.BTN_THUMBR, 0x15, 0x25);
  }

  @Override
  public final void beforeRead() throws IOException  {
    super.beforeRead();

    // While not identified, an ack goes out before every read, which covers the whole raw-parsing
    // stage that follows a handshake reply.
    if (!identified) {
      outputStream.write(Handshake.ackPacket);
      outputStream.flush();
    }
  }

  @Override
  protected final int findFrameEnd(byte[] buffer, int length) {
    if (identified) {
      return super.findFrameEnd(buffer, length);
    } else {
      if (!handshakeDone) {
        InputLogger.logInputDataLabeled("data [" + handshakeDone + "," + identified + "]   " + length + " ", buffer, connection, 15);

        // A first byte of 0xFF, or 0x4a in a buffer of at least 12 bytes, counts as a report; the
        // method then falls through to the raw parser below in this same call, so this first
        // buffer is decoded there and only later ones reach the base class.
        int firstByte = 0xFF & buffer[0];
        if (firstByte == 0xFF || (firstByte == 0x4a && length >= 12)) {
          identified = true; // Already identified
          handshakeDone = true;
        } else if (length == 15 || firstByte == 0x4a) { // Reply to handshake
          identified = false;
          handshakeDone = true;
          // A 15-byte buffer, or a shorter one starting with 0x4a, gets the reply, a 20 ms pause
          // and then an ack, with identified left false.
          try {
            Handshake.replyToHandshake(buffer, outputStream);
            Thread.sleep(20);
            sendAck();
          } catch (InterruptedException e) {
          } catch (IOException e) {
            e.printStackTrace();
          }
          return 0;
        } else {
          // Any other first buffer only gets an ack, and handshakeDone stays false, so the next
          // buffer is checked again.
          sendAck();
          return 0;
        }
      }

      // Once the handshake is done but the device is not identified, raw buffers are parsed here.
      // Indexes up to 11 are read, so buffers of 11 bytes or fewer are returned as their length
      // and not parsed.
      if (length <= 11) {
        return length;
      } else {
        int changed = 0;

        // Bytes 4 to 7 are the sticks, written unsigned and only when changed; one SYN_REPORT
        // covers all axis changes in this buffer.
        int val = 0xFF & buffer[4];
        if (leftStickX.value != val) {
          leftStickX.value = val;
          InputSystem.writer.writeEvent(leftStickX.code, val, connection);
          changed = 1;
        }

        val = 0xFF & buffer[5];
        if (leftStickY.value != val) {
          leftStickY.value = val;
          InputSystem.writer.writeEvent(leftStickY.code, val, connection);
          changed = 1;
        }

        val = 0xFF & buffer[6];
        if (rightStickX.value != val) {
          rightStickX.value = val;
          InputSystem.writer.writeEvent(rightStickX.code, val, connection);
          changed = 1;
        }

        val = 0xFF & buffer[7];
        if (rightStickY.value != val) {
          rightStickY.value = val;
          InputSystem.writer.writeEvent(rightStickY.code, val, connection);
          changed = 1;
        }

        // Brake and gas bytes are halved to fit the 0 to 127 axes, e.g. 255 becomes 127 and 200
        // becomes 100; the result never exceeds 127, so the byte cast keeps it positive.
        val = 0xFF & buffer[8];
        byte val2 = (byte) (val >> 1);
        if (brake.value != val2) {
          brake.value = val2;
          InputSystem.writer.writeEvent(brake.code, val2, connection);
          changed = 1;
        }

        val = 0xFF & buffer[9];
        val2 = (byte) (val >> 1);
        if (gas.value != val2) {
          gas.value = val2;
          InputSystem.writer.writeEvent(gas.code, val2, connection);
          changed = 1;
        }

        if (changed != 0) {
          InputSystem.writer.writeEvent(SynCode.SYN_REPORT.code, connection);
        }

        // Bits are read least significant first from buffer[11]: Start, Select, two skipped,
        // ThumbR, R1, ThumbL, L1, then from buffer[10] B, Y, X, A, right, left, down, up. E.g.
        // buffer[10]=0x08 and buffer[11]=0x00 give 0x0800, bit 11, BTN_A.
        int buttons = (0xFF & buffer[10]) << 8 | (0xFF & buffer[11]);

        sendKeyState(buttons & 0x01, btnStart); buttons >>>= 1;
        sendKeyState(buttons & 0x01, btnSelect); buttons >>>= 1;
        // Drops the two unused bits so that ThumbR is read from bit 4.
        buttons >>>= 2;
        sendKeyState(buttons & 0x01, btnThumbR); buttons >>>= 1;
        sendKeyState(buttons & 0x01, btnR1); buttons >>>= 1;
        sendKeyState(buttons & 0x01, btnThumbL); buttons >>>= 1;
        sendKeyState(buttons & 0x01, btnL1); buttons >>>= 1;
        sendKeyState(buttons & 0x01, btnB); buttons >>>= 1;
        sendKeyState(buttons & 0x01, btnY); buttons >>>= 1;
        sendKeyState(buttons & 0x01, btnX); buttons >>>= 1;
        sendKeyState(buttons & 0x01, btnA); buttons >>>= 1;
        sendKeyState(buttons & 0x01, dpadRight); buttons >>>= 1;
        sendKeyState(buttons & 0x01, dpadLeft); buttons >>>= 1;
        sendKeyState(buttons & 0x01, dpadDown); buttons >>>= 1;
        sendKeyState(buttons & 0x01, dpadUp);

        return 0;
      }
    }
  }

  /**
   * Any write failure is swallowed, so findFrameEnd keeps running on a broken stream, whereas the
   * write in beforeRead lets its IOException propagate.
   */
  private void sendAck() {
    try {
      outputStream.write(Handshake.ackPacket);
      outputStream.flush();
    } catch (Exception ignored) {
    }
  }
}
