/*
 * Base class for Bluetooth serial device drivers. start2 launches one worker thread that opens an
 * RFCOMM socket, then polls its input stream until a stop is requested or errors pile up.
 * openSocket tries several socket strategies in turn. openAndRead stores the socket and input
 * stream in fields and lets the subclass run its handshake in onSocketOpened. The read loop then
 * hands raw bytes to findFrameEnd, which subclasses implement to parse frames, and parsed values
 * reach the engine through updateBinding, which fires the engine callback only on a change.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.DeviceReader;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BluetoothConnection implements DeviceReader {
    /**
     * Number of worker threads currently inside their run method across all instances. It is
     * changed only under the class lock: incremented when a thread starts and decremented in its
     * final cleanup.
     */
    public static int activeCount;

    private static final String TAG = BluetoothConnection.class.getSimpleName();
    public BluetoothDeviceConnection connection;
    public BluetoothDeviceManager engine;
    protected BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public boolean connecting = false;
    /**
     * Checked at the top of each read-loop pass. Once it is true the worker returns, and its
     * finally block closes the streams and clears running.
     */
    volatile boolean stopRequested;
    /**
     * Receive buffer sized by bufferSize() at each start2. Between reads it holds, at its start,
     * the leftover bytes of a partial frame.
     */
    private byte[] buffer;
    /**
     * Total valid bytes in buffer after the latest read, including the carried-over tail.
     */
    private int bytesRead = 0;
    /**
     * Consecutive read failures. Every successful read resets it to zero, and a value above 15
     * makes hasTooManyErrors true.
     */
    private int errorCount = 0;
    /**
     * Remaining loop passes that skip reading after repeated errors. Each skipped pass still
     * sleeps pollDelay.
     */
    private int backoff = 0;
    /**
     * Milliseconds slept between failed connection attempts.
     */
    public int retryDelay = 100;
    /**
     * Milliseconds slept after a loop pass whose findFrameEnd returned Integer.MIN_VALUE, or whose
     * read was skipped or failed. setPollDelay changes it.
     */
    long pollDelay = EngineController.bDelay;
    /**
     * When true, streams left from any previous attempt are closed before each connection attempt.
     */
    boolean closeOnError = true;
    /**
     * Guards start2 so that each instance runs at most one worker thread at a time.
     */
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Inclusive RFCOMM channel range tried by connectChannels and connectReflection. The default
     * covers channel 1 only.
     */
    public int minChannel = 1;
    public int maxChannel = 1;
    /**
     * Retries allowed after the first failed attempt. The default 5 allows six attempts in total.
     */
    public int retryCount = 5;

    public BluetoothConnection(BluetoothDeviceConnection connection, BluetoothDeviceManager engine) throws Exception {
        this.connection = connection;
        this.engine = engine;
    }

    /**
     * Renders the first size bytes as two-digit lowercase hex, each followed by a space; for
     * example {0x0A, 0xFF} with size 2 gives "0a ff ". A size larger than value.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String toHex(byte[] value, int size) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; ++i) {
            // Masking with 0xFF treats each byte as unsigned, so 0xFF prints as ff rather than as
            // a sign-extended int, and values below 0x10 get a leading zero.
            if ((value[i] & 0xFF) < 0x10) builder.append("0");
            builder.append(Integer.toHexString(value[i] & 0xFF)).append(" ");
        }
        return builder.toString();
    }

    @Override
    public final boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Tries the connection strategies in order and returns the first connected socket, or null
     * when every strategy fails. The setting decides whether the reflective channel method or the
     * UUID channel method goes first. The service-record socket, and then the
     * reflected-constructor socket, are tried only if both of those fail.
     */
    public BluetoothSocket openSocket(final BluetoothDeviceConnection connection) throws Exception {
        final UUID deviceUuid = uuidOf(connection.device);
        BluetoothSocket socket = null;

        if (AppSettings.getBoolean2("setup_bluetooth_alternate_connection_method", false)) {
            socket = connectReflection(minChannel, maxChannel);
            if (socket == null) {
                socket = connectChannels(deviceUuid, minChannel, maxChannel);
            }
        } else {
            socket = connectChannels(deviceUuid, minChannel, maxChannel);

            if (socket == null) {
                socket = connectReflection(minChannel, maxChannel);
            }
        }

        if (socket == null) {
            socket = createRfcommSocket(deviceUuid);
        }

        if (socket == null) {
            socket = connectFallback(deviceUuid);
        }

        return socket;
    }

    /**
     * Tries each channel from min to max inclusive, connecting the socket the connection returns
     * for that channel and closing and nulling it on failure. The result is whatever the final
     * channel produced, so with the default range 1 to 1 it is the single channel-1 attempt or
     * null.
     */
    public final BluetoothSocket connectChannels(final UUID deviceUuid, int min, int max) throws IOException {
        BluetoothSocket socket = null;
        for (int i = min; i <= max; i++) {
            try {
                socket = connection.connectSocket(deviceUuid, i);
                if (socket != null) {
                    socket.connect();
                    Object[] params = new Object[]{i, this};
                }
            } catch (Exception ex) {
                Object[] params = new Object[]{i, this};
                if (socket != null) {
                    socket.close();
                }
                socket = null;
            }
        }
        return socket;
    }

    /**
     * Same channel loop as connectChannels, but each socket comes from invoking the connection's
     * reflected createRfcommSocket method on the device with the channel number, with no UUID.
     */
    public final BluetoothSocket connectReflection(int min, int max) throws IOException {
        BluetoothSocket socket = null;
        for (int i = min; i <= max; i++) {
            try {
                socket = (BluetoothSocket) connection.createRfcommSocketMethod.invoke(connection.device, i);
                if (socket != null) {
                    socket.connect();
                    Object[] params = new Object[]{i, this};
                }
            } catch (Exception ex) {
                Object[] params = new Object[]{i, this};
                if (socket != null) {
                    socket.close();
                }
                socket = null;
            }
        }
        return socket;
    }

    /**
     * Last resort: builds a socket through the connection's reflected socket constructor, passing
     * the device and the service UUID as a ParcelUuid, then connects it. Any failure closes the
     * socket and returns null.
     */
    private BluetoothSocket connectFallback(final UUID deviceUUID) throws IOException {
        BluetoothSocket socket = null;

        try {
            socket = (BluetoothSocket) connection.socketConstructor.newInstance(1, -1, false, true, connection.device, -1, BluetoothDeviceConnection.toParcelUuid(deviceUUID));
            if (socket != null) {
                socket.connect();
                final Object[] params = new Object[]{this};
            }
        } catch (Exception ex) {
            final Object[] params = new Object[]{this};
            if (socket != null) {
                socket.close();
            }
            socket = null;
        }
        return socket;
    }

    /**
     * Connects through the public service-record API using the device UUID. Below API level
     * GINGERBREAD_MR1 nothing is attempted and null is returned.
     */
    private BluetoothSocket createRfcommSocket(final UUID deviceUUID) throws IOException {
        BluetoothSocket socket = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                socket = connection.device.createRfcommSocketToServiceRecord(deviceUUID);
                if (socket != null) {
                    socket.connect();
                    Object[] params = new Object[]{this};
                }
            } catch (Exception ex) {
                Object[] params = new Object[]{this};
                if (socket != null) {
                    socket.close();
                }
                socket = null;
            }
        }
        return socket;
    }

    public UUID uuidOf(BluetoothDevice device) {
        return BluetoothDeviceConnection.getDeviceUuid(device);
    }

    /**
     * Each resource is closed in its own try, so a failure closing one still lets the others
     * close. Every field is nulled afterwards, so isConnected reports false and the next attempt
     * starts fresh.
     */
    public void closeStreams() {
        final Object[] params = new Object[]{this};
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ex) {
            final Object[] params2 = new Object[]{this};
        }
        inputStream = null;

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ex) {
            final Object[] params2 = new Object[]{this};
        }
        outputStream = null;

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
            final Object[] params2 = new Object[]{this};
        }
        socket = null;
    }

    @Override
    public void requestStop(boolean stop) {
        stopRequested = true;
    }

    @Override
    public final boolean start2() throws Exception {
        // compareAndSet makes a second call while a worker is alive return false without touching
        // any state.
        if (!running.compareAndSet(false, true)) {
            final Object[] params = new Object[]{this};
            return false;
        }


        // State is reset here, on the calling thread, before the worker starts, so a restart
        // begins with an empty buffer and no errors or backoff.
        buffer = new byte[bufferSize()];
        bytesRead = 0;
        errorCount = 0;
        backoff = 0;

        stopRequested = false;

        Runnable connectRunner = new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothConnection.class) {
                    activeCount++;
                }
                connecting = true;
                // An ongoing discovery scan slows Bluetooth connections, so it is cancelled before
                // connecting.
                if (BluetoothDeviceManager.getAdapter().isDiscovering()) {
                    BluetoothDeviceManager.getAdapter().cancelDiscovery();
                }

                Toasts.showToastMessage("TKM BT Connecting to " + connection.getId());
                try {
                    int length = -1;
                    int triesCount = retryCount;

                    // Receives any bytes already waiting when the socket opens; their count goes
                    // to onData once the handshake succeeds.
                    byte[] buffer2 = new byte[1024];

                    // Retries until a connection is made; the last failure is rethrown
                    while (true) {
                        try {
                            String tag1 = TAG;
                            Object[] params1 = new Object[]{(socket != null), BluetoothConnection.this};
                            if (closeOnError) {
                                closeStreams();
                            }

                            length = openAndRead(connection, buffer2);
                            // Setting the counter to zero on success makes the check below break
                            // out of the loop.
                            triesCount = 0;
                        } catch (Exception ex) {
                            // When the underlying cause is an IOException whose message mentions
                            // Protocol not available, the device's removeBond method is invoked
                            // reflectively before the next attempt.
                            if (ex.getCause() != null && ex.getCause() instanceof IOException && ex.getCause().getMessage().contains("Protocol not available")) {
                                BluetoothDeviceConnection.findMethod(connection.device.getClass(), "removeBond", null).invoke(connection.device);
                            }
                            // Reached only once every retry is used. With retryCount 5 the counter
                            // runs 5, 4, 3, 2, 1 across failures, so the sixth failure arrives
                            // with zero and is thrown to the outer catch.
                            if (triesCount == 0) {
                                throw ex;
                            }

                            final Object[] params1 = new Object[]{triesCount, BluetoothConnection.this};
                            closeStreams();
                            try {
                                Thread.sleep(retryDelay);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        // Post-decrement check: success (counter 0) breaks here, while a failure
                        // with counter 5 continues and leaves 4.
                        if (triesCount-- <= 0) {
                            break;
                        }
                    }

                    Toasts.showToastMessage("TKM BT Handshake process " + connection.getId());

                    onData(buffer2, length);
                } catch (Exception ex) {
                    Toasts.showToastMessage("TKM BT Could not connect to " + connection.getId());
                    String tag = TAG;
                    final Object[] params = new Object[]{BluetoothConnection.this};
                    // A connection failure marks the reader as stopped, so the read loop below
                    // returns at once and its finally block still does the cleanup.
                    engine.disconnectDevice(connection.device, false);
                    stopRequested = true;
                } finally {
                    // Cleared on success and failure alike, so connecting never stays true after
                    // the attempt ends.
                    connecting = false;
                }

                try {
                    // Count of unconsumed bytes carried at the start of buffer into the next read.
                    int offset = 0;
                    do {
                        if (stopRequested) {
                            return;
                        }

                        boolean keepBackoff = false;
                        // While backing off, a pass reads nothing and only counts down, then
                        // sleeps pollDelay below.
                        if (backoff > 0) {
                            backoff--;
                        } else {
                            try {
                                beforeRead();
                                // Reads into the space after the carried bytes. Adding offset
                                // afterwards makes bytesRead the total valid length; for example,
                                // 12 carried plus 28 read gives 40.
                                bytesRead = inputStream.read(buffer, offset, buffer.length - offset);
                                errorCount = 0;
                                bytesRead += offset;

                                // findFrameEnd returns how many trailing bytes remain unconsumed,
                                // and a negative value keeps none. Only Integer.MIN_VALUE lets the
                                // pass sleep pollDelay afterwards; any other result skips the
                                // sleep so the next read follows at once.
                                offset = findFrameEnd(buffer, bytesRead);
                                if (offset < 0) {
                                    if (offset != Integer.MIN_VALUE) {
                                        keepBackoff = true;
                                    }
                                    offset = 0;
                                } else {
                                    keepBackoff = true;
                                }

                                // With the default 128-byte buffer, a carry of 118 or more is
                                // dropped, so each read has at least 11 free bytes.
                                if (offset >= buffer.length - 10)
                                {
                                    offset = 0;
                                }

                                // Move the unconsumed tail to the start of the buffer
                                if (offset > 0 && bytesRead != offset) {
                                    // Example: bytesRead 40 and offset 12 moves bytes 28..39 to
                                    // 0..11, and the next read fills from index 12.
                                    System.arraycopy(buffer, bytesRead - offset, buffer, 0, offset);
                                }

                            } catch (Exception ex) {
                                final Object[] params = new Object[]{errorCount, BluetoothConnection.this};
                                // The 16th consecutive failure throws to the outer catch. From the
                                // second failure on, backoff skips errorCount*10 passes, e.g. 30
                                // passes after the third.
                                errorCount++;
                                if (hasTooManyErrors()) {
                                    throw ex;
                                } else if (errorCount > 1) {
                                    backoff = errorCount * 10;
                                }
                            }
                        }

                        if (!keepBackoff) {
                            try {
                                Thread.sleep(pollDelay);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } while (true);
                } catch (Exception ex) {
                    String tag = TAG;
                    Object[] params = new Object[]{BluetoothConnection.this};

                    Toasts.showToastMessage("TKM BT Could not connect to " + BluetoothConnection.this);
                    // A read-loop failure disconnects the device through the manager. The finally
                    // block then closes the streams, clears running and decrements activeCount, so
                    // start2 may be called again.
                    engine.disconnectDevice(connection.device, false);
                    return;
                } finally {
                    closeStreams();
                    running.set(false);
                    synchronized (BluetoothConnection.class) {
                        activeCount--;
                    }
                }
            }
        };

        new Thread(connectRunner).start();

        return true;
    }

    /**
     * Size of the read buffer allocated at each start2; subclasses may override it.
     */
    public int bufferSize() {
        return 128;
    }

    @Override
    public final BluetoothDeviceConnection getConnection() {
        return connection;
    }

    @Override
    public final boolean hasTooManyErrors() {
        // True after 16 or more consecutive read errors; the read loop checks it after each
        // failure.
        return errorCount > 15;
    }

    @Override
    public final boolean isRunning() {
        return running.get();
    }

    /**
     * Hook called right before every blocking read; empty here.
     */
    public void beforeRead() throws IOException {
    }

    /**
     * Hook that receives the bytes read just after the socket opened, plus their count, which is 0
     * when nothing was waiting; empty here.
     */
    protected void onData(byte[] data, final int len) throws IOException {
    }

    /**
     * Stores the value and notifies the engine callback with the binding code, but only when the
     * value differs from the stored one. Returns whether a change was reported, so repeated
     * identical reports fire nothing.
     */
    public final boolean updateBinding(int value, KeyBinding binding) {
        if (value != binding.value) {
            binding.value = value;

            engine.callback.onBindingChanged(binding.code, value, connection);

            return true;
        }

        return false;
    }

    // Other names the drivers use for updateBinding.
    public final boolean setKeyState(int value, KeyBinding binding) { return updateBinding(value, binding); }

    public final boolean updateButton(int value, KeyBinding binding) { return updateBinding(value, binding); }

    public final boolean setKey(int value, KeyBinding binding) { return updateBinding(value, binding); }

    public final boolean handleButton(int value, KeyBinding binding) { return updateBinding(value, binding); }

    public final boolean sendKeyState(int value, KeyBinding binding) { return updateBinding(value, binding); }

    public final boolean pressKey(int value, KeyBinding binding) { return updateBinding(value, binding); }

    public final boolean pressBit(int value, KeyBinding binding) { return updateBinding(value, binding); }

    public final boolean setKeyPressed(int value, KeyBinding binding) { return updateBinding(value, binding); }

    @Override
    public final void setPollDelay(long delay) {
        pollDelay = delay;
    }

    /**
     * Parses the first size bytes of data and returns the count of trailing unconsumed bytes to
     * carry over, or a negative value to carry nothing. Integer.MIN_VALUE also makes the read loop
     * sleep pollDelay.
     */
    protected abstract int findFrameEnd(byte[] data, int size);

    /**
     * Called on the worker thread for each connection attempt. It opens and stores the socket and
     * its input stream, reads without blocking only what is already available (at most
     * buffer2.length bytes), then runs the subclass handshake. Any exception counts as a failed
     * attempt.
     */
    protected int openAndRead(final BluetoothDeviceConnection connection, byte[] buffer2) throws Exception {
        socket = openSocket(connection);

        // A null or unconnected socket is turned into an exception, so the retry loop treats it as
        // a failed attempt.
        if (socket == null || !socket.isConnected()) {
            throw new Exception("could not make  socket");
        }

        inputStream = socket.getInputStream();

        int length = 0;

        if (inputStream.available() > 0) {
            length = inputStream.read(buffer2);
        }

        onSocketOpened(buffer2, socket, connection);

        return length;
    }

    /**
     * Subclass handshake, run after each successful open with the early bytes. Throwing makes that
     * attempt fail, and it is retried.
     */
    public abstract void onSocketOpened(byte[] data, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception;

    @Override
    public String toString() {
        // Gives the device name followed by the connection in brackets, with empty brackets when
        // connection is null.
        return getDeviceName() + "[" + ((connection != null) ? connection.toString() : "") + "]";
    }

    public abstract String getDeviceName();
}
