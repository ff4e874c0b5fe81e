/*
 * Runs a non-blocking selector loop that listens on port 9663 and accepts clients. It splits each
 * client's byte stream into frames with a one-byte length and calls onMessage once per complete
 * payload. Partial frames wait between reads in a per-key buffer held in buffers. send frames a
 * payload and writes it to one client's channel, and each failed client is closed and dropped
 * through closeKey. The loop runs until state leaves RUNNING, then closes every channel and calls
 * onStopped.
 */
package com.torrolix.and.keymapper.domain.engine.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public abstract class TcpServer implements Runnable {

    enum State {
        STOPPED, STOPPING, RUNNING
    }

    private static final String TAG = NetServer.class.getSimpleName();
    private static short BUFFER_SIZE = 512;

    final AtomicReference<State> state = new AtomicReference<>(State.STOPPED);
    private final Map<SelectionKey, ByteBuffer> buffers = new ConcurrentHashMap<>();
    private final ByteLongCodec codec;
    private final int readBufferSize;
    private final int port = 9663;

    private TcpServer(ByteLongCodec codec, int readBufferSize) {
        this.codec = codec;
        this.readBufferSize = readBufferSize;
    }

    protected TcpServer() {
        this(new SingleByteCodec(), BUFFER_SIZE);
    }

    public abstract void onIoError(IOException exception);

    protected abstract void onMessage(ByteBuffer message, SelectionKey key);

    protected abstract void onAccepted(SelectionKey key);

    protected abstract void onStarted();

    protected abstract void onDisconnected(SelectionKey key);

    protected abstract void onStopped();

    public final boolean isRunning() {
        return state.get() == State.RUNNING;
    }

    public void run() {

        // When state is not STOPPED, this only calls onStarted and binds nothing.
        if (!state.compareAndSet(State.STOPPED, State.RUNNING)) {
            onStarted();
        } else {
            Selector selector = null;
            ServerSocketChannel serverSocket = null;
            try {
                selector = Selector.open();
                serverSocket = ServerSocketChannel.open();

                ServerSocket ss = serverSocket.socket();
                InetSocketAddress inetAddress = new InetSocketAddress(port);

                ss.bind(inetAddress);

                // The channel must be non-blocking before register, or register throws
                // IllegalBlockingModeException.
                serverSocket.configureBlocking(false);
                serverSocket.register(selector, SelectionKey.OP_ACCEPT);
                onStarted();
                //selector loop
                while (state.get() == State.RUNNING) {
                    // The 100 ms timeout makes the loop recheck state at least that often, even
                    // with no traffic.
                    selector.select(100);
                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> iterator = keys.iterator();

                    while (iterator.hasNext()) {
                        SelectionKey key = iterator.next();
                        try {
                            // The selector never clears its selected set, so each key is removed
                            // first or it would be handled again on the next pass.
                            iterator.remove();
                            if (key.isConnectable()) {
                                SocketChannel clientSocket = (SocketChannel) key.channel();
                                clientSocket.finishConnect();
                            }
                            if (key.isAcceptable()) {
                                SocketChannel clientSocket = serverSocket.accept();//Socket created
                                clientSocket.configureBlocking(false);
                                clientSocket.socket().setTcpNoDelay(true);
                                // Each client's key serves as its identity in buffers, onMessage
                                // and send.
                                SelectionKey clientKey = clientSocket.register(selector, SelectionKey.OP_READ); // Register it with the selector
                                onAccepted(clientKey);
                            }
                            if (key.isReadable()) {
                                List<ByteBuffer> messages = readMessages(key);
                                for (ByteBuffer message : messages) {
                                    onMessage(message, key);
                                }
                            }
                        } catch (IOException ioException) {
                            // An I/O failure affects only that client, which is closed and
                            // reported while the loop goes on. A cancelled key is closed without
                            // onDisconnected.
                            onIoError(ioException);
                            closeKey(key);
                            onDisconnected(key);
                        } catch (CancelledKeyException cancelled) {
                            closeKey(key);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any other throwable ends the server, and the RuntimeException carries only the
                // message.
                throw new RuntimeException("Server failure: " + e.getMessage());
            } finally {
                try {
                    // All registered channels, clients included, are closed before the selector.
                    // State then returns to STOPPED so run can start again.
                    for (SelectionKey open : selector.keys()) {
                        try {
                            open.channel().close();
                        } catch (IOException ignored) {
                        }
                    }
                    selector.close();
                    serverSocket.socket().close();
                    serverSocket.close();
                    state.set(State.STOPPED);
                    onStopped();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Cancelling deregisters the channel; dropping the buffer discards any partial frame. Closing
     * the channel ends the connection and frees its socket.
     */
    private void closeKey(SelectionKey key) {
        key.cancel();
        buffers.remove(key);
        try {
            key.channel().close();
        } catch (IOException ignored) {
        }
    }

    public final void send(SelectionKey key, byte[] bytes) {

        short length = (short) bytes.length;

        // Lengths outside 0 to 255 after the short cast make longToBytes throw before any write.
        // The frame is one length byte followed by the payload, flipped so it is read from its
        // start.
        byte[] size = codec.longToBytes(length);
        ByteBuffer clientBuffer = ByteBuffer.allocate(length + 1);
        clientBuffer.put(size);
        clientBuffer.put(bytes);
        clientBuffer.flip();

        // While the server is not RUNNING, the frame is dropped without notice.
        if ((bytes != null) && (state.get() == State.RUNNING)) {
            try {
                SocketChannel socketChannel = (SocketChannel) key.channel();

                int written = -1;

                // Locking the channel keeps frames from two threads from interleaving. The loop
                // repeats because a non-blocking write may take only part of the buffer.
                synchronized (socketChannel) {
                    while (clientBuffer.hasRemaining()) {
                        written = socketChannel.write(clientBuffer);
                    }
                }

                if (written == -1) {
                    closeKey(key);
                    onDisconnected(key);
                }
            } catch (Exception e) {
                // Any write failure closes the key and reports the client as disconnected.
                closeKey(key);
                onDisconnected(key);
            }
        }
    }

    private List<ByteBuffer> readMessages(SelectionKey key) throws IOException {

        // Buffers stay in write mode between calls, with unparsed bytes starting at index 0, so
        // each read appends after them.
        ByteBuffer buffer = buffers.get(key);
        if (buffer == null) {
            buffer = ByteBuffer.allocate(readBufferSize);
            buffers.put(key, buffer);
        }

        int bytesRead = ((ReadableByteChannel) key.channel()).read(buffer);
        // End of stream becomes an IOException, so the loop's handler closes the key and calls
        // onDisconnected.
        if (bytesRead == -1) {
            throw new IOException("Read on closed key");
        }

        buffer.flip();

        List<ByteBuffer> messages = new ArrayList<>();
        ByteBuffer message = parseFrame(key, buffer);
        while (message != null) {
            messages.add(message);
            message = parseFrame(key, buffer);
        }

        return messages;
    }

    private ByteBuffer parseFrame(SelectionKey key, ByteBuffer buffer) {

        ByteBuffer result = null;

        // A frame is tried only when at least two bytes are present. A lone header byte, even one
        // declaring an empty payload, waits for more input.
        if (buffer.remaining() > 1) {

            byte[] lengthBytes = new byte[1];
            buffer.get(lengthBytes);

            int messageSize = (int) codec.bytesToLong(lengthBytes);

            if ((buffer.limit() - buffer.position()) < messageSize) {
                // A full buffer that still lacks the payload is copied from index 0, header
                // included, into a buffer of messageSize + 1 bytes. The new buffer is set to
                // append after the old contents and replaces the old one in the map.
                if (buffer.limit() == buffer.capacity()) {
                    int capacity = buffer.capacity();
                    ByteBuffer newBuffer = ByteBuffer.allocate(messageSize + 1);
                    buffer.position(0);
                    newBuffer.put(buffer);
                    newBuffer.position(capacity);
                    newBuffer.limit(newBuffer.capacity());
                    buffers.put(key, newBuffer);
                } else {
                    // Otherwise the buffer returns to write mode after all its bytes, header
                    // included, so the next read completes the frame.
                    buffer.position(buffer.limit());
                    buffer.limit(buffer.capacity());
                }
            } else {
                byte[] messageBytes = new byte[messageSize];
                buffer.get(messageBytes, 0, messageSize);
                // Example with [2,a,b,1,c]: the payload [a,b] is taken and 2 bytes remain. compact
                // moves [1,c] to the front, and position 0 with limit 2 makes them readable for
                // the next call.
                int position = buffer.remaining();
                buffer.limit(buffer.capacity());
                buffer.compact();
                buffer.position(0);
                buffer.limit(position);
                result = ByteBuffer.wrap(messageBytes);
            }
        } else {
            // With one byte or none left, the buffer goes back to write mode, ending the loop in
            // readMessages in the state the next read expects.
            buffer.position(buffer.limit());
            buffer.limit(buffer.capacity());
        }

        return result;
    }
}
