/*
 * Runs a blocking TCP client loop on whichever thread calls run. The loop connects, reads frames
 * made of a one-byte length and up to 255 payload bytes, and passes each payload to onMessage. It
 * reconnects while shouldRetry approves and stop has not been requested. run, stop and send share
 * the state reference and the streams: stop closes the input stream to break a blocked read, and
 * send calls stop on a SocketException.
 */
package com.torrolix.and.keymapper.domain.engine.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.atomic.AtomicReference;

abstract public class TcpClient implements Runnable {

    private enum State {
        STOPPED, STOPPING, RUNNING
    }

    private static short BUFFER_SIZE = 512;

    final InetAddress address;
    final int port;
    /**
     * State goes STOPPED to RUNNING in run and on each reconnect, RUNNING to STOPPING in stop, and
     * back to STOPPED when a connection ends; a connection ended by stop is not retried.
     * Compare-and-set keeps two callers from both winning a transition.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.STOPPED);
    private final AtomicReference<OutputStream> outputStream = new AtomicReference<>();
    private final AtomicReference<InputStream> inputStream = new AtomicReference<>();
    private final ByteLongCodec codec;
    private final int bufferSize;
    /**
     * The header is fixed at one byte, matching the single length byte of SingleByteCodec.
     */
    private final int headerLength;

    private TcpClient(InetAddress address, int port, ByteLongCodec codec, int bufferSize) {
        this.address = address;
        this.port = port;
        this.codec = codec;
        this.bufferSize = bufferSize;
        this.headerLength = 1;
    }

    public TcpClient(InetAddress address, int port) {
        this(address, port, new SingleByteCodec(), BUFFER_SIZE);
    }

    public final boolean isRunning() {
        return state.get() == State.RUNNING;
    }

    public void run() {
        // When state is not STOPPED, for example on a second run while one is active, this only
        // reports onConnectionChanged(true) and opens no socket.
        if (!state.compareAndSet(State.STOPPED, State.RUNNING)) {
            onConnectionChanged(true);
        } else {
            boolean retry = true;
            Exception exception = null;
            while (retry) {
                Socket socket = null;
                // On a retry the previous pass left state STOPPED, so this restores RUNNING. On
                // the first pass state is already RUNNING and the set has no effect.
                state.compareAndSet(State.STOPPED, State.RUNNING);
                try {
                    socket = new Socket(address, port);
                    socket.setKeepAlive(true);
                    outputStream.set(socket.getOutputStream());
                    inputStream.set(socket.getInputStream());
                    byte[] buffer = new byte[bufferSize];
                    onConnectionChanged(false);
                    int receivedBytes = 0;
                    readLoop:
                    while (true) {
                        // read at least once, and until a whole header is buffered
                        do {
                            // State is checked before each blocking read, so a stop that lands
                            // between reads ends the loop without another read.
                            if (state.get() != State.RUNNING) {
                                break readLoop;
                            }
                            // Reads append after the bytes already held, so a partial frame from
                            // an earlier read stays at the front of the buffer.
                            int read = inputStream.get().read(buffer, receivedBytes, (buffer.length - receivedBytes));
                            // -1: the peer closed the connection, which ends it like a stop.
                            if (read == -1) {
                                break readLoop;
                            }
                            receivedBytes += read;
                        } while (receivedBytes < headerLength);
                        // hand out buffered messages until more data is needed
                        while (true) {
                            byte[] lengthBytes = new byte[headerLength];
                            System.arraycopy(buffer, 0, lengthBytes, 0, headerLength);
                            // The header is always at buffer[0], because each delivered frame is
                            // shifted out and the rest moved to the start.
                            int messageSize = (int) codec.bytesToLong(lengthBytes);
                            byte[] resizedBuffer;
                            // Example: holding 7 bytes [3,a,b,c,2,d,e], the 3-byte payload is
                            // delivered and [2,d,e] moves to the front with receivedBytes 3. The
                            // next pass delivers [d,e], and receivedBytes 0 ends the loop.
                            if (receivedBytes >= headerLength + messageSize) {
                                byte[] messageBytes = new byte[messageSize];
                                System.arraycopy(buffer, headerLength, messageBytes, 0, messageSize);
                                onMessage(ByteBuffer.wrap(messageBytes));
                                resizedBuffer = new byte[buffer.length];
                                System.arraycopy(buffer, messageSize + headerLength, resizedBuffer, 0, receivedBytes - messageSize - headerLength);
                                receivedBytes = receivedBytes - messageSize - headerLength;
                            } else if (messageSize > buffer.length) {
                                resizedBuffer = new byte[headerLength + messageSize];
                                System.arraycopy(buffer, 0, resizedBuffer, 0, buffer.length);
                            } else {
                                resizedBuffer = buffer;
                            }
                            buffer = resizedBuffer;
                            // Stops when the bytes held are not a whole header and payload.
                            if (receivedBytes < headerLength || receivedBytes < headerLength + (int) codec.bytesToLong(new byte[]{buffer[0]})) {
                                break;
                            }
                        }
                    }
                } catch (ClosedByInterruptException interruptException) {
                    retry = false;
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        // getAndSet resets state for the next attempt and also tells whether stop
                        // requested the end. A requested stop is never retried.
                        boolean stopped = state.getAndSet(State.STOPPED) == State.STOPPING;
                        retry = shouldRetry(exception) && !stopped;
                    } catch (Exception ignored) {
                    }
                    continue;
                } catch (ConnectException connectException) {
                    try {
                        onError(connectException);
                    } catch (Throwable throwable) {
                        // If onError itself throws, the socket is closed, state is reset and the
                        // throwable is rethrown, which ends run.
                        closeAfterFailure(socket, exception);
                        throw throwable;
                    }
                    exception = connectException;
                    retry = false;
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        boolean stopped = state.getAndSet(State.STOPPED) == State.STOPPING;
                        retry = shouldRetry(exception) && !stopped;
                    } catch (Exception ignored) {
                    }
                    continue;
                } catch (SocketException socketException) {
                    retry = false;
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        boolean stopped = state.getAndSet(State.STOPPED) == State.STOPPING;
                        retry = shouldRetry(exception) && !stopped;
                    } catch (Exception ignored) {
                    }
                    continue;
                } catch (IOException ioException) {
                    exception = ioException;
                    try {
                        onError(ioException);
                    } catch (Throwable throwable) {
                        closeAfterFailure(socket, exception);
                        throw throwable;
                    }
                    retry = false;
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        boolean stopped = state.getAndSet(State.STOPPED) == State.STOPPING;
                        retry = shouldRetry(exception) && !stopped;
                    } catch (Exception ignored) {
                    }
                    continue;
                } catch (Exception e) {
                    exception = e;
                    try {
                        onError(e);
                    } catch (Throwable throwable) {
                        closeAfterFailure(socket, exception);
                        throw throwable;
                    }
                    retry = false;
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        boolean stopped = state.getAndSet(State.STOPPED) == State.STOPPING;
                        retry = shouldRetry(exception) && !stopped;
                    } catch (Exception ignored) {
                    }
                    continue;
                } catch (Throwable throwable) {
                    closeAfterFailure(socket, exception);
                    throw throwable;
                }
                // The read loop ended without an exception, either through a stop or because the
                // peer closed. The socket is non-null here, since the loop runs only after it was
                // created.
                retry = false;
                try {
                    socket.close();
                    boolean stopped = state.getAndSet(State.STOPPED) == State.STOPPING;
                    retry = shouldRetry(exception) && !stopped;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * If closing the socket throws, this returns early and leaves state and shouldRetry untouched.
     * Otherwise state becomes STOPPED and the answer from shouldRetry is discarded.
     */
    private void closeAfterFailure(Socket socket, Exception exception) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
                return;
            }
        }
        try {
            state.set(State.STOPPED);
            shouldRetry(exception);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when this call moved state from RUNNING to STOPPING and closing the stream
     * either succeeded or raised a SocketException. Any other close failure goes to shouldRetry
     * and returns false, with state left at STOPPING.
     */
    public final boolean stop() {

        boolean closed = false;

        if (state.compareAndSet(State.RUNNING, State.STOPPING)) {
            try {
                InputStream is = inputStream.get();
                if (is != null) {
                    is.close();
                }
            } catch (SocketException se) {
                // treated as a successful stop
            } catch (Exception e) {
                shouldRetry(e);
                return false;
            }
            closed = true;
        }

        return closed;
    }

    protected abstract void onMessage(ByteBuffer message);

    public abstract void onConnectionChanged(boolean connected);

    public abstract boolean shouldRetry(Exception exception);

    public abstract void onError(Exception exception);

    /**
     * Synchronized so that frames from concurrent callers are written whole, one after another. A
     * payload over 255 bytes makes longToBytes throw IllegalStateException before anything is
     * written. Example: a 5-byte payload goes out as 6 bytes, with the length byte 5 first.
     */
    public final synchronized boolean send(byte[] bytes) throws Exception {

        int length = bytes.length;
        byte[] size = codec.longToBytes(length);

        try {
            byte[] result = new byte[headerLength + length];
            System.arraycopy(size, 0, result, 0, headerLength);
            System.arraycopy(bytes, 0, result, headerLength, length);

            // outputStream is set only once run has connected, so a call before that finds null
            // here.
            outputStream.get().write(result);

            return true;
        } catch (SocketException se) {
            stop();
            throw se;
        }
    }
}
