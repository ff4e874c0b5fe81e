package com.torrolix.and.keymapper.domain.engine.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    @Test
    public void framesAfterALargerOneArriveAtOnceAndAPeerCloseEndsCleanly() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpClient client = new TcpClient(InetAddress.getLoopbackAddress(), peer.getLocalPort()) {
                protected void onMessage(ByteBuffer message) {
                    events.add("message " + message.remaining());
                }

                public void onConnectionChanged(boolean connected) {
                }

                public boolean shouldRetry(Exception exception) {
                    events.add("end " + exception);
                    return false;
                }

                public void onError(Exception exception) {
                    events.add("error " + exception);
                }
            };
            Thread reader = new Thread(client);
            reader.start();

            try (Socket socket = peer.accept()) {
                OutputStream out = socket.getOutputStream();
                // a 9-byte frame and a 4-byte frame in one write
                byte[] frames = new byte[1 + 9 + 1 + 4];
                frames[0] = 9;
                frames[10] = 4;
                out.write(frames);
                out.flush();
                assertEquals("message 9", events.poll(5, TimeUnit.SECONDS));
                assertEquals("message 4", events.poll(5, TimeUnit.SECONDS));
            }

            assertEquals("end null", events.poll(5, TimeUnit.SECONDS));
            reader.join(5000);
            assertFalse(client.isRunning());
            assertEquals(0, events.size());
        }
    }

    @Test
    public void aClientStartedBeforeItsServerReadsOnceConnectedAndStaysStopped() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<ServerSocket> peers = new LinkedBlockingQueue<>();
        final int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        TcpClient client = new TcpClient(InetAddress.getLoopbackAddress(), port) {
            int errors;

            protected void onMessage(ByteBuffer message) {
                events.add("message " + message.remaining());
            }

            public void onConnectionChanged(boolean connected) {
            }

            // Like the net device: a few errors are retried. The server is up after the first one.
            public boolean shouldRetry(Exception exception) {
                if (errors == 0) {
                    try {
                        peers.add(new ServerSocket(port, 1, InetAddress.getLoopbackAddress()));
                    } catch (IOException e) {
                        return false;
                    }
                }
                return exception != null && ++errors < 3;
            }

            public void onError(Exception exception) {
            }
        };
        Thread reader = new Thread(client);
        reader.setDaemon(true);
        reader.start();

        try (ServerSocket peer = peers.poll(5, TimeUnit.SECONDS); Socket socket = peer.accept()) {
            socket.getOutputStream().write(new byte[]{3, 1, 2, 3});
            assertEquals("message 3", events.poll(5, TimeUnit.SECONDS));
            client.stop();
            reader.join(5000);
            assertFalse(reader.isAlive());
        }
    }
}
