/*
 * Decodes reports from a Moga controller in HID mode into axis and key events for the input
 * writer. The constructor registers six axes, two stick pairs and fourteen key bindings on the
 * connection, and gives HID_CODE_MAP to the base class. handleFrame receives each report's code
 * and payload and decodes only code 0x3. For each axis it compares the new value with the one
 * stored on the Axis, writes only changes, and closes them with one SYN_REPORT; buttons and the
 * hat go through pressKey. isHidDevice is the name test that decides whether a device gets this
 * class.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import com.torrolix.and.keymapper.InputSystem;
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

public class MogaHidDevice extends BluetoothStreamDevice
{
    /**
     * Keyed by report code and handed to the superclass constructor; its one key, 0x3, is the only
     * code handleFrame turns into input.
     */
    static HashMap<Byte, Integer> HID_CODE_MAP = new HashMap<>();

    static
    {
        HID_CODE_MAP.put((byte) 0x3, 0x8);
    }
    public static String DEVICE_NAME = "Moga Pro/Power HID (Orange)";
    private final Axis leftXAxis;
    private final Axis leftYAxis;
    private final Axis rightXAxis;
    private final Axis rightYAxis;
    private final Axis brakeAxis;
    private final Axis gasAxis;
    private final KeyBinding buttonX;
    private final KeyBinding buttonY;
    private final KeyBinding buttonA;
    private final KeyBinding buttonB;
    private final KeyBinding buttonSelect;
    private final KeyBinding buttonStart;
    private final KeyBinding buttonL1;
    private final KeyBinding buttonR1;
    private final KeyBinding buttonThumbL;
    private final KeyBinding buttonThumbR;
    private final KeyBinding dpadUp;
    private final KeyBinding dpadDown;
    private final KeyBinding dpadLeft;
    private final KeyBinding dpadRight;
    /**
     * Last hat nibble applied to the d-pad bindings. It starts at 0, so a first report whose hat
     * nibble is 0 changes no d-pad binding.
     */
    private int lastHat;

    /**
     * Returns true only when the option flag is set and the name, upper-cased with Locale.US,
     * equals one of five exact strings. A null device or null name gives false. For example "moga
     * pro hid" matches, but "MOGA PRO HID 2" does not.
     */
    public static boolean isHidDevice(BluetoothDevice device, boolean optionEnabled)
    {
        boolean ret = false;

        if (device != null && optionEnabled && device.getName() != null)
        {
            String name = device.getName().toUpperCase(Locale.US);

            ret = name.toUpperCase(Locale.US).equals("MOGA HID")
                    || name.toUpperCase(Locale.US).equals("MOGA 2 HID")
                    || name.toUpperCase(Locale.US).equals("MOGA PRO 2 HID")
                    || name.toUpperCase(Locale.US).equals("MOGA PRO HID")
                    || name.toUpperCase(Locale.US).equals("MOGA PRO HID+");
        }

        return ret;
    }

    public MogaHidDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager bluetoothDeviceManager) throws Exception
    {
        // The map must reach the superclass before any field here is set up.
        super(connection, bluetoothDeviceManager, HID_CODE_MAP);

        // The connection gets a prefix that differs from those set by the SPP and Pocket classes.
        connection.addressPrefix = "bt_mprh:";

        closeOnError = false;

        // Stick axes span 0 to 0xFF, the same range as the unsigned bytes handleFrame writes
        // unchanged.
        leftXAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, 0, 0xFF, 0x20, 0x7F, false);
        leftYAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, 0, 0xFF, 0x20, 0x7F, false);
        rightXAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.RX, 0, 0xFF, 0x20, 0x7F, false);
        rightYAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.RY, 0, 0xFF, 0x20, 0x7F, false);

        // The brake and gas triggers use the same 0 to 0xFF span as the sticks.
        brakeAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.BRAKE, 0, 0xFF, 0xC, 0, false);
        gasAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.GAS, 0, 0xFF, 0xC, 0, false);

        // Each stick's X and Y axes are recorded as one pair in the connection identity.
        connection.getIdentity().getAxisPairs().add(new AxisPair(leftXAxis, leftYAxis));
        connection.getIdentity().getAxisPairs().add(new AxisPair(rightXAxis, rightYAxis));

        // Each binding is kept in a field so handleFrame can pass it straight to pressKey.
        buttonX = connection.addBinding(KeyCode.BTN_X);
        buttonY = connection.addBinding(KeyCode.BTN_Y);
        buttonA = connection.addBinding(KeyCode.BTN_A);
        buttonB = connection.addBinding(KeyCode.BTN_B);
        buttonSelect = connection.addBinding(KeyCode.BTN_SELECT);
        buttonStart = connection.addBinding(KeyCode.BTN_START);
        buttonL1 = connection.addBinding(KeyCode.BTN_L1);
        buttonR1 = connection.addBinding(KeyCode.BTN_R1);
        buttonThumbL = connection.addBinding(KeyCode.BTN_THUMBL);
        buttonThumbR = connection.addBinding(KeyCode.BTN_THUMBR);

        dpadUp = connection.addBinding(KeyCode.DPAD_UP);
        dpadDown = connection.addBinding(KeyCode.DPAD_DOWN);
        dpadLeft = connection.addBinding(KeyCode.DPAD_LEFT);
        dpadRight = connection.addBinding(KeyCode.DPAD_RIGHT);
    }

    @Override
    public final String getDeviceName()
    {
        return DEVICE_NAME;
    }

    /**
     * Left empty: no output stream is kept and no handshake is sent, unlike the serial-port
     * classes.
     */
    @Override
    public final void onSocketOpened(byte[] address, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception
    {
    }

    /**
     * Returns true for a 0x3 report when any axis or non-d-pad button changed, and false for every
     * other code; d-pad changes do not affect the result. For code 0x3, data must hold at least 8
     * bytes, because indices 0 to 7 are read.
     */
    @Override
    protected final boolean handleFrame(byte cid, byte code, byte[] data, int size) throws Exception
    {
        boolean ret = true;

        if (code == 0x3)
        {
            boolean sync = false;

            // Masking with 0xFF turns the signed Java byte into 0 to 255, so byte -1 becomes 255.
            int value = data[0] & 0xFF;
            if (leftXAxis.value != value)
            {
                leftXAxis.value = value;
                InputSystem.writer.write(leftXAxis.code, value, connection);
                sync = true;
            }

            value = data[1] & 0xFF;
            if (leftYAxis.value != value)
            {
                leftYAxis.value = value;
                InputSystem.writer.write(leftYAxis.code, value, connection);
                sync = true;
            }

            value = data[2] & 0xFF;
            if (rightXAxis.value != value)
            {
                rightXAxis.value = value;
                InputSystem.writer.write(rightXAxis.code, value, connection);
                sync = true;
            }

            value = data[3] & 0xFF;
            if (rightYAxis.value != value)
            {
                rightYAxis.value = value;
                InputSystem.writer.write(rightYAxis.code, value, connection);
                sync = true;
            }

            // Bytes 4 and 5 carry the hat and the buttons, so the triggers come from bytes 6 and
            // 7.
            value = data[6] & 0xFF;
            if (brakeAxis.value != value)
            {
                brakeAxis.value = value;
                InputSystem.writer.write(brakeAxis.code, value, connection);
                sync = true;
            }

            value = data[7] & 0xFF;
            if (gasAxis.value != value)
            {
                gasAxis.value = value;
                InputSystem.writer.write(gasAxis.code, value, connection);
                sync = true;
            }

            // One SYN_REPORT closes the whole batch of axis writes; none is sent when no axis
            // moved.
            if (sync)
            {
                InputSystem.writer.write(SynCode.SYN_REPORT.code, connection);
            }

            // Low nibble of byte 4 is the hat position
            int dPad = data[4];

            // A negative byte sign-extends only the upper bits, which this mask drops, so the
            // index stays between 0 and 15 for codeMap.
            dPad = dPad & 0x0F;

            if (dPad != lastHat)
            {
                // Each of the low four bits of the table entry drives one direction. All four
                // calls run, so directions that were released are updated too.
                value = InputLogger.codeMap[dPad];
                pressKey(value & 0x1, dpadRight);
                pressKey(value & 0x2, dpadLeft);
                pressKey(value & 0x4, dpadDown);
                pressKey(value & 0x8, dpadUp);

                // Stored only after the directions are applied, so a repeated hat value skips the
                // table lookup.
                lastHat = dPad;
            }

            int key = data[5];

            // pressKey sits on the left of ||, so it always runs; with the operands swapped, it
            // would be skipped once changed was true. Bits 0 to 5 of byte 5 drive L1, R1, Select,
            // Start, ThumbL and ThumbR, in that order.
            boolean changed = pressKey(key & 0x1, buttonL1) || sync;

            key = key >>> 0x1;

            changed = pressKey(key & 0x1, buttonR1) || changed;

            key = key >>> 0x1;

            changed = pressKey(key & 0x1, buttonSelect) || changed;

            key = key >>> 0x1;

            changed = pressKey(key & 0x1, buttonStart) || changed;

            key = key >>> 0x1;

            changed = pressKey(key & 0x1, buttonThumbL) || changed;

            key = key >>> 0x1;

            changed = pressKey(key & 0x1, buttonThumbR) || changed;

            // High nibble of byte 4 holds the face buttons
            key = data[4] >> 0x4;

            // Bits 4 to 7 of byte 4 map to A, B, X and Y. For example, data[4] = 0x35 gives hat 5
            // and key 3, so A and B are pressed and X and Y are released.
            changed = pressKey(key & 0x1, buttonA) || changed;

            key = key >>> 0x1;

            changed = pressKey(key & 0x1, buttonB) || changed;

            key = key >>> 0x1;

            changed = pressKey(key & 0x1, buttonX) || changed;

            key = key >>> 0x1;

            // The result of the last button joins the running flag and becomes the return value.
            ret = pressKey(key & 0x1, buttonY) || changed;
        }
        else if (code == 0x7)
        {
            // Code 0x7 is passed to InputLogger and reported as not handled.
            InputLogger.logInputData(data, connection, 8);
            ret = false;
        }
        else
        {
            ret = false;
        }

        return ret;
    }
}
