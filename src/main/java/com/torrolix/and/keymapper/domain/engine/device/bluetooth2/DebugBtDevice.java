/*
 * Logs raw input for inspection instead of mapping it to buttons, and adds no bindings to the
 * connection. Each read chunk longer than two bytes is logged, along with its changes against the
 * previously seen 8 bytes. The socket's output stream is kept when the socket opens only so that
 * closeStreams can close it before delegating to the base closeStreams.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;

import java.io.IOException;
import java.io.OutputStream;

public class DebugBtDevice extends BluetoothConnection {
    private static final String TAG = DebugBtDevice.class.getSimpleName();

    public static String placeholderName = "xxxx";
    public static String debugLabel = "debug";

    private OutputStream outputStream;
    private byte[] previousBuffer;

    public DebugBtDevice(BluetoothDeviceConnection c, BluetoothDeviceManager m) throws Exception {
        super(c, m);
        // Holds the prior 8-byte snapshot that logInputChanges compares against; its size matches
        // bufferSize().
        previousBuffer = new byte[8];
        c.addressPrefix = "bt_debug:";
        closeOnError = false;
    }

    @Override
    public final int bufferSize() {
        return 8;
    }

    @Override
    public final void beforeRead() throws IOException {
    }

    @Override
    protected final int findFrameEnd(byte[] buffer, int buflen) {
        // Chunks of 0 to 2 bytes are not logged and their length is returned unchanged, while any
        // longer chunk is logged and 0 is returned.
        if (buflen > 2) {
            InputLogger.logInputData(buffer, connection, 8);
            InputLogger.logInputChanges(buffer, previousBuffer, connection, 8, "debug");
            return 0;
        } else {
            return buflen;
        }
    }

    @Override
    public final void onSocketOpened(byte[] buffer, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
        outputStream = socket.getOutputStream();
    }

    @Override
    public final void closeStreams() {
        // Exceptions from closing are swallowed so the base cleanup below still runs.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {
        }
        super.closeStreams();
    }

    @Override
    public final String getDeviceName() {
        return debugLabel;
    }
}
