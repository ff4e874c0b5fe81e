/*
 * Connects to a Nyko Playpad over the serial-port profile, but so far only logs incoming bytes
 * without turning them into input events. onSocketOpened keeps the socket's output stream.
 * closeStreams uses it to send a disconnect command before the base class closes its own streams.
 * findFrameEnd logs the differences between each read and the previous 16 bytes in lastData.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class NykoPlaypadSpp extends BluetoothConnection {
    private static final String TAG = NykoPlaypadSpp.class.getSimpleName();
    public static         String  unusedName  = "xxxx";
    public static         String  deviceName  = "Nyko Playpad (Pro) SPP [WORK IN PROGRESS]";
    public static         UUID    hidUuid     = UUID.fromString("00001124-0000-1000-8000-00805F9B34FB");
    public static         UUID    pnpUuid     = UUID.fromString("00001200-0000-1000-8000-00805F9B34FB");
    private static final  byte[]  syncCommand = {83};
    private static final  byte[]  pollCommand = {115, 19};
    /**
     * Written by closeStreams just before the output stream is closed.
     */
    private static final byte[] disconnectCommand = {115, 35};
    /**
     * Holds the previous bytes for change logging; its size matches bufferSize.
     */
    private               byte[]  lastData    = new byte[16];
    /**
     * Null until onSocketOpened runs; closeStreams checks for null before writing.
     */
    private               OutputStream        outputStream;

    public NykoPlaypadSpp(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception {
        super(connection, manager);
        connection.addressPrefix = "bt_nykopp_broken:";
        this.closeOnError = false;
    }

    @Override
    public final void closeStreams() {
        // Any failure in write, flush or close is ignored, so super.closeStreams always runs.
        try {
            if(this.outputStream != null) {
                this.outputStream.write(disconnectCommand);
                this.outputStream.flush();
                this.outputStream.close();
            }
        } catch (Exception ignored) {
        }
        super.closeStreams();
    }

    @Override
    public final int bufferSize() {
        return 16;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    @Override
    public final UUID uuidOf(BluetoothDevice device)
      {
          // The serial-port UUID is returned for every device, whatever the device argument is.
          return BluetoothDeviceConnection.SERIAL_PORT_UUID;
      }

    @Override
    public final void onSocketOpened(byte[] data, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
        this.outputStream = socket.getOutputStream();
    }

    @Override
    public final void beforeRead() throws IOException {
    }

    @Override
    protected final int findFrameEnd(byte[] socket, int read) {
        InputLogger.logInputChanges(socket, this.lastData, this.connection, 16, "debug");
        // A read of more than 2 bytes returns 0; otherwise read is returned unchanged. For
        // example, 5 gives 0 and 2 gives 2.
        return read > 2 ? 0 : read;
    }

    @Override
    protected final void onData(byte[] socket, int data) throws IOException {
        new StringBuilder("pep hk  [").append(toHex(socket, data)).append("] ").append(data);
    }
}
