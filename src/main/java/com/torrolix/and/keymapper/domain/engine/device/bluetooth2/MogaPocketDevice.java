/*
 * Reads a Moga Pocket controller over a serial-port Bluetooth socket and turns each buffer into
 * stick and button events. onSocketOpened keeps the socket's output stream and sends the startup
 * handshake. beforeRead writes the reset packet on that stream, so it relies on onSocketOpened
 * having run first. findFrameEnd does all the decoding: with more than nine bytes it updates four
 * signed stick axes and eight buttons from fixed offsets; with fewer it leaves the buffer alone.
 * isMogaPocket is the name test that selects this class.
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

public class MogaPocketDevice extends BluetoothConnection
{
    private static final String TAG = MogaPocketDevice.class.getSimpleName();

    public static String DEVICE_NAME = "Moga Pocket";

    /**
     * Index i matches bit i of byte 4, lowest bit first. The same array is registered through
     * addBindings, and findFrameEnd looks each code up in connection.keys.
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
            KeyCode.BTN_R1
    };

    private final Axis leftXAxis;

    private final Axis leftYAxis;

    private final Axis rightXAxis;

    private final Axis rightYAxis;

    public MogaPocketDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager bluetoothDeviceManager) throws Exception
    {
        super(connection, bluetoothDeviceManager);

        connection.addressPrefix = "bt_mpk:";

        closeOnError = false;

        // The range -128 to 0x7F matches the signed bytes that findFrameEnd reads.
        leftXAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, -128, 0x7F, 0x10, 0, false);
        leftYAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, -128, 0x7F, 0x10, 0, false);
        // The right stick uses Z and RZ, not the RX and RY used by the HID class.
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
        // The read buffer holds 12 bytes, enough for offsets 4 to 9.
        return 12;
    }

    @Override
    public final void beforeRead() throws IOException
    {
        // Flushing sends the reset packet at once instead of leaving it in the stream's buffering.
        outputStream.write(Handshake.resetPacket);

        outputStream.flush();
    }

    @Override
    protected final int findFrameEnd(byte[] inp, int len)
    {
        // At least ten bytes are needed because offsets 6 to 9 are read. No packet-type byte is
        // checked here, unlike the SPP class.
        if (len > 9)
        {
            boolean sync = false;

            // The value stays signed, -128 to 127, so 0xF0 reads as -16.
            byte leftX = (byte) (inp[6] & 0xFF);
            byte leftY = (byte) (inp[7] & 0xFF);
            byte rightX = (byte) (inp[8] & 0xFF);
            byte rightY = (byte) (inp[9] & 0xFF);

            if (leftXAxis.value != leftX)
            {
                leftXAxis.value = leftX;
                InputSystem.writer.write(leftXAxis.code, leftX, connection);
                sync = true;
            }

            // Vertical axes are reported inverted
            int value = -leftY;

            // The stored value is the negated one, so raw 0xF0 (-16) is stored and written as 16,
            // and the next comparison is against 16.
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

            if (sync)
            {
                InputSystem.writer.write(SynCode.SYN_REPORT.code, connection);
            }

            // One bit per entry of BUTTONS, lowest bit first
            int key = inp[4] & 0xFF;

            // updateBinding runs for every button in each frame, pressed or not. For example,
            // inp[4] = 0x05 presses Y and A and releases the other six. The shift happens even for
            // a null entry, so later bits keep their positions.
            for (int i = 0; i < BUTTONS.length; i++)
            {
                KeyCode keyCode = BUTTONS[i];

                if (keyCode != null)
                {
                    updateBinding(key & 0x1, connection.keys[keyCode.code]);
                }

                key = key >>> 0x1;
            }

            // Inputs longer than 9 bytes are handled as one frame and return 0. Shorter ones
            // return len untouched.
            return 0;
        }
        else
        {
            // With ten or fewer bytes nothing is decoded and the length is given back as it was.
            return len;
        }
    }

    @Override
    public final void onSocketOpened(byte[] address, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception
    {
        // beforeRead writes on the stream assigned here.
        outputStream = socket.getOutputStream();

        Handshake.sendStartup(outputStream);
    }

    /**
     * Upper-cases the name and tests for the substrings "BD&A" or "BDA", so names with extra text
     * around them also match. A null device or null name gives false.
     */
    public static boolean isMogaPocket(BluetoothDevice device)
    {
        boolean ret = false;

        if (device != null && device.getName() != null)
        {
            String name = device.getName().toUpperCase(Locale.US);

            if (name.toUpperCase(Locale.US).contains("BD&A") || name.toUpperCase(Locale.US).contains("BDA"))
            {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public final String getDeviceName()
    {
        return DEVICE_NAME;
    }
}
