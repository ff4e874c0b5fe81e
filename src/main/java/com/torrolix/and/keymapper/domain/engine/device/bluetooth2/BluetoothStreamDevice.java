/*
 * Base for devices that use two Bluetooth sockets and deliver framed reports. openAndRead opens
 * socket2 and its output stream with argument 17, trying a secure socket and then an insecure one,
 * and then opens the input socket with argument 19, using the security of whichever attempt
 * succeeded. findFrameEnd splits incoming bytes into frames by a start byte and a per-type length
 * table and hands each payload to the subclass through handleFrame. closeStreams releases socket2
 * and its stream before the parent's own.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public abstract class BluetoothStreamDevice extends BluetoothConnection {

    protected static final String TAG = BluetoothStreamDevice.class.getSimpleName();
    protected BluetoothSocket socket2;
    protected OutputStream outputStream2;
    /**
     * connectSecure and connectInsecure choose which of the two socket2 attempts openAndRead
     * makes; usedSecure sets the security of the input socket when neither attempt succeeds.
     */
    boolean connectSecure = true;
    private boolean connectInsecure = true;
    boolean usedSecure = true;

    private HashMap<Byte, Integer> frameLengths;
    /**
     * Sized in the constructor to the largest value in frameLengths, so every known payload fits;
     * an empty table gives a zero-length buffer.
     */
    private byte[] frameBuffer;

    protected BluetoothStreamDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager engine, HashMap<Byte, Integer> frameLengths) throws Exception {
        super(connection, engine);

        this.frameLengths = frameLengths;

        int maxFrameLength = 0;

        for (Integer frameLength : frameLengths.values()) {
            maxFrameLength = Math.max(frameLength, maxFrameLength);
        }

        frameBuffer = new byte[maxFrameLength];
    }

    @Override
    public void closeStreams() {
        if (outputStream2 != null) {
            try {
                outputStream2.close();
            } catch (IOException e) {
                //Do Nothing
            }
            outputStream2 = null;
        }

        if (socket2 != null) {
            try {
                socket2.close();
            } catch (IOException e) {
                //Do Nothing
            }

            socket2 = null;
        }

        super.closeStreams();
    }

    @Override
    protected int findFrameEnd(byte[] buffer, int read) {
        // Needs at least 3 bytes; with 2 or fewer it returns read unchanged.
        if (read > 2) {
            byte start = buffer[0];

            // A start byte other than -95 or -79, or a type missing from frameLengths, returns 0
            // without calling handleFrame.
            if (start != -95 && start != -79) {
                return 0;
            }

            byte frameType = buffer[1];
            Integer frameLength = frameLengths.get(frameType);

            if (frameLength == null) {
                return 0;
            }

            // The whole payload must follow the two header bytes: a 13-byte frame needs read of at
            // least 15, and with 14 the method returns 14.
            if (frameLength > read - 2) {
                return read;
            }

            System.arraycopy(buffer, 2, frameBuffer, 0, frameLength);

            try {
                // handleFrame gets the start byte as its first argument; a false result yields
                // Integer.MIN_VALUE, while an exception it throws is dropped and 0 is returned.
                if (!handleFrame(start, frameType, frameBuffer, frameLength)) {
                    return Integer.MIN_VALUE;
                }
            } catch (Exception e) {
            }

            return 0;
        }

        return read;
    }

    @Override
    protected final int openAndRead(BluetoothDeviceConnection desc, byte[] buffer2) throws Exception {

        boolean secure = usedSecure;

        // On a failed attempt the partly opened stream and socket are closed and socket2 is set
        // back to null, which is what lets the insecure attempt run next.
        if (connectSecure) {
            try {
                socket2 = desc.createSecureSocket(17);
                socket2.connect();
                outputStream2 = socket2.getOutputStream();

                secure = true;
            } catch (Exception e) {
                try {
                    if (outputStream2 != null) {
                        outputStream2.close();
                    }

                    if (socket2 != null) {
                        socket2.close();
                    }
                } catch (IOException e2) {
                    //Do Nothing
                }

                socket2 = null;
            }
        }

        if (connectInsecure && socket2 == null) {
            try {
                socket2 = desc.createSocket(17);
                socket2.connect();
                outputStream2 = socket2.getOutputStream();

                secure = false;
            } catch (Exception e) {
                try {
                    if (outputStream2 != null) {
                        outputStream2.close();
                    }
                    if (socket2 != null) {
                        socket2.close();
                    }
                } catch (IOException e2) {
                    //Do Nothing
                }
                socket2 = null;
            }
        }

        // The input socket follows whichever socket2 attempt succeeded; if its connect fails, the
        // exception leaves openAndRead.
        if (secure) {
            socket = desc.createSecureSocket(19);
        } else {
            socket = desc.createSocket(19);
        }

        socket.connect();

        inputStream = socket.getInputStream();

        onSocketOpened(buffer2, socket, desc);

        return 0;

    }

    protected abstract boolean handleFrame(byte start, byte frameType, byte[] frameBuffer, int read) throws Exception;
}
