package com.torrolix.and.keymapper.domain.engine.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
