/*
 * Reads a Moga controller in serial-port mode and turns 'z' packets into stick, button and d-pad
 * events. The setup follows the Pocket class: onSocketOpened stores the output stream and sends
 * the startup handshake, and beforeRead writes the reset packet on that stream. findFrameEnd waits
 * for at least twelve bytes, decodes only buffers that start with 'z', and reads sixteen button
 * bits from two bytes. isMogaSpp selects this class by exact device name.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import com.torrolix.and.keymapper.InputSystem;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class MogaSppDevice extends BluetoothConnection
{
    private static final String TAG = MogaPocketDevice.class.getSimpleName();
    public static String DEVICE_NAME = "Moga Pro/Power SPP (Green)";

    /**
     * Sixteen entries, one per bit of the 16-bit key word, with index i as bit i. Here the d-pad
     * arrives as four plain keys, not as the hat value the HID class decodes.
     */
    private static final KeyCode[] BUTTONS = new KeyCode[]
    {
            KeyCode.BTN_Y,
            KeyCode.BTN_B,
            KeyCode.BTN_A,
            KeyCode.BTN_X,
            KeyCode.BTN_START,
            KeyCode.BTN_SELECT,
            KeyCode.BTN_L1,
            KeyCode.BTN_R1,
            KeyCode.DPAD_UP,
            KeyCode.DPAD_DOWN,
            KeyCode.DPAD_LEFT,
            KeyCode.DPAD_RIGHT,
            KeyCode.BTN_L2,
            KeyCode.BTN_R2,
            KeyCode.BTN_THUMBL,
            KeyCode.BTN_THUMBR,
    };

    private final Axis leftXAxis;
    private final Axis leftYAxis;
    private final Axis rightXAxis;
    private final Axis rightYAxis;

    private boolean optionEnabled;

    /**
     * Requires an exact match with one of six upper-cased names. A name such as "MOGA PRO HID"
     * therefore fails here and is left to isHidDevice.
     */
    public static boolean isMogaSpp(BluetoothDevice device)
    {
        boolean ret = false;

        if (device != null && device.getName() != null)
        {
            String name = device.getName().toUpperCase(Locale.US);

            ret = name.equals("MOGA PRO")
                    || name.equals("MOGA PRO+")
                    || name.equals("MOGA PRO 2")
                    || name.equals("MOGA 2")
                    || name.equals("MOGA")
                    || name.equals("MOGA+");
        }

        return ret;
    }

    public MogaSppDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager bluetoothDeviceManager, boolean optionEnabled) throws Exception
    {
        super(connection, bluetoothDeviceManager);

        connection.addressPrefix = "bt_mpr:";

        closeOnError = false;

        this.optionEnabled = optionEnabled;

        // Signed -128 to 0x7F ranges, the same as the Pocket class, with the right stick on Z and
        // RZ.
        leftXAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, -128, 0x7F, 0x10, 0, false);
        leftYAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, -128, 0x7F, 0x10, 0, false);
        rightXAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, -128, 0x7F, 0x10, 0, false);
        rightYAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, -128, 0x7F, 0x10, 0, false);

        connection.getIdentity().getAxisPairs().add(new AxisPair(leftXAxis, leftYAxis));
        connection.getIdentity().getAxisPairs().add(new AxisPair(rightXAxis, rightYAxis));

        connection.addBindings(BUTTONS);
    }

    @Override
    public final UUID uuidOf(BluetoothDevice device)
    {
        return BluetoothDeviceConnection.SERIAL_PORT_UUID;
    }

    @Override
    public final int bufferSize()
    {
        // A 32-byte buffer is larger than the 12-byte minimum that findFrameEnd waits for.
        return 32;
    }

    @Override
    public final String getDeviceName()
    {
        return DEVICE_NAME;
    }

    @Override
    public final void onSocketOpened(byte[] address, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception
    {
        // beforeRead depends on this assignment, because it writes the reset packet on this
        // stream.
        outputStream = socket.getOutputStream();

        Handshake.sendStartup(outputStream);
    }

    @Override
    public final void beforeRead() throws IOException
    {
        outputStream.write(Handshake.resetPacket);
        outputStream.flush();
    }

    @Override
    protected final int findFrameEnd(byte[] inp, int len)
    {
        // Twelve bytes are required before anything is read, although the highest offset used is
        // 9.
        if (len >= 12)
        {
            int packetType = inp[0] & 0xFF;

            // Only 'z' packets carry input state; others are discarded
            if (packetType == 'z')
            {
                // Casting back to byte keeps the values signed, so raw 0x80 reads as -128.
                byte leftX = (byte) (inp[6] & 0xFF);
                byte leftY = (byte) (inp[7] & 0xFF);
                byte rightX = (byte) (inp[8] & 0xFF);
                byte rightY = (byte) (inp[9] & 0xFF);

                boolean sync = false;
                if (leftXAxis.value != leftX)
                {
                    leftXAxis.value = leftX;
                    InputSystem.writer.write(leftXAxis.code, leftX, connection);
                    sync = true;
                }

                // Vertical values are negated before they are compared and stored, so raw 0x10
                // (16) becomes -16.
                int value = -leftY;

                if (leftYAxis.value != value)
                {
                    leftYAxis.value = value;
                    InputSystem.writer.write(leftYAxis.code, value, connection);
                    sync = true;
                }

                if (rightXAxis.value != rightX)
                {
                    rightXAxis.value = rightX;
                    InputSystem.writer.write(rightXAxis.code, rightX, connection);
                    sync = true;
                }

                value = -rightY;

                if (rightYAxis.value != value)
                {
                    rightYAxis.value = value;
                    InputSystem.writer.write(rightYAxis.code, value, connection);
                    sync = true;
                }

                // One SYN_REPORT follows all the axis writes, and only when at least one axis
                // changed.
                if (sync)
                {
                    InputSystem.writer.write(SynCode.SYN_REPORT.code, connection);
                }

                // Byte 5 is the high half and byte 4 the low half. For example, inp[4] = 0x01 and
                // inp[5] = 0x01 give 0x0101, which presses Y (bit 0) and DPAD_UP (bit 8).
                int key = (inp[5] & 0xFF) << 0x8 | (inp[4] & 0xFF);

                // Each pass feeds the lowest bit to one binding and shifts right, so all sixteen
                // bits are consumed in BUTTONS order.
                for (int i = 0; i < BUTTONS.length; i++)
                {
                    KeyCode keyCode = BUTTONS[i];

                    if (keyCode != null)
                    {
                        updateBinding(key & 0x1, connection.keys[keyCode.code]);
                    }

                    key = key >>> 0x1;
                }
            }

            // Any buffer of twelve or more bytes returns 0, whether or not it started with 'z', so
            // packets of other types are dropped.
            return 0;
        }

        // A short buffer is left untouched, and its length is returned.
        return len;
    }
}
