/*
 * Encodes input events as fixed-size big-endian packets and passes them to the inherited send,
 * which adds the length frame. Each packet starts with a one-byte command id. The only inbound
 * message is a handshake that gives the remote width and height. Its ratio to the reference size
 * sets scaleX and scaleY, which the point and motion senders apply to coordinates. Every sender
 * except connectClient swallows send failures; connectClient rethrows after reportSendFailure.
 */
package com.torrolix.and.keymapper.domain.engine.net;

import android.content.Context;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public abstract class ProtocolClient extends TcpClient {

    private static final String TAG = ProtocolClient.class.getSimpleName();

    private int remoteWidth;
    private int remoteHeight;
    /**
     * referenceWidth and referenceHeight must be set before the handshake arrives. With either one
     * at zero, the double division yields infinity or NaN rather than throwing.
     */
    public int referenceHeight;
    public int referenceWidth;
    /**
     * Both scales start at 1, so coordinates pass through unchanged until a handshake is received.
     */
    public double scaleX = 1d;
    public double scaleY = 1d;

    public ProtocolClient(InetAddress address, int port) {
        super(address, port);
    }
    
    @Override
    protected final void onMessage(ByteBuffer message) {
        // skip the command id
        message.get();
        remoteWidth = message.getInt();
        remoteHeight = message.getInt();
        
        // Example: a remote width of 1920 over a reference width of 1280 gives scaleX 1.5.
        scaleX = (double) remoteWidth / referenceWidth;
        scaleY = (double) remoteHeight / referenceHeight;
        
        // debug trace text, not logged
        new StringBuilder("server handshake (").append(remoteWidth).append(",").append(remoteHeight).append(")(")
                .append(scaleX).append(",").append(scaleY).append(")");
    }

    public void sendCharInput(int type, int isKeyDown, char character) {
        // The layout is command 3, a type int, a key-down int and a two-byte char: 1 + 4 + 4 + 2 =
        // 11 bytes. This fills the buffer exactly, so array() carries no slack.
        ByteBuffer outMessage = ByteBuffer.allocate(11);
        outMessage.put((byte) 3);
        outMessage.putInt(type);
        outMessage.putInt(isKeyDown);
        outMessage.putChar(character);

        try {
            send(outMessage.array());
        } catch (Exception e) {
            reportSendFailure();
        }
    }

    public void sendPair(int id, int keycode) {
        ByteBuffer outMessage = ByteBuffer.allocate(9);
        outMessage.put((byte) 4);
        outMessage.putInt(id);
        outMessage.putInt(keycode);
        try {
            send(outMessage.array());
        } catch (Exception e) {
            reportSendFailure();
        }
    }

    public void sendRectChar(int gridX, int gridY, int gridW, int gridH, char keycode) {
        // The layout is a command byte, four ints and a char: 1 + 16 + 2 = 19 bytes.
        ByteBuffer outMessage = ByteBuffer.allocate(19);
        outMessage.put((byte) 5);
        outMessage.putInt(gridX);
        outMessage.putInt(gridY);
        outMessage.putInt(gridW);
        outMessage.putInt(gridH);
        outMessage.putChar(keycode);
        try {
            send(outMessage.array());
        } catch (Exception e) {
            reportSendFailure();
        }
    }

    public final void reportSendFailure() {
        // debug trace argument, not logged
        (new Object[1])[0] = isRunning();
    }

    public void sendScaledPoint(int id, int x, int y) {
        ByteBuffer outMessage = ByteBuffer.allocate(13);
        outMessage.put((byte) 6);
        outMessage.putInt(id);
        // The product is truncated toward zero: with scaleX 1.5, x = 101 gives 151.5 and 151 is
        // sent.
        outMessage.putInt((int) (x * scaleX));
        outMessage.putInt((int) (y * scaleY));
        try {
            send(outMessage.array());
        } catch (Exception e) {
            reportSendFailure();
        }
    }

    public void sendScaledMotion(int id, int x, int y) {
        ByteBuffer outMessage = ByteBuffer.allocate(13);
        outMessage.put((byte) 7);
        outMessage.putInt(id);
        outMessage.putInt((int) (x * scaleX));
        outMessage.putInt((int) (y * scaleY));
        try {
            send(outMessage.array());
        } catch (Exception e) {
            reportSendFailure();
        }
    }

    public void sendValue(int value) {
        ByteBuffer outMessage = ByteBuffer.allocate(5);
        outMessage.put((byte) 8);
        outMessage.putInt(value);
        try {
            send(outMessage.array());
        } catch (Exception e) {
            reportSendFailure();
        }
    }
    
    public final void disconnectClient(int clientId) {
        ByteBuffer outMessage = ByteBuffer.allocate(5);
        outMessage.put((byte) 1);
        outMessage.putInt(clientId);
        try {
            send(outMessage.array());
        } catch (Exception e) {

            reportSendFailure();

        }
    }

    public final void connectClient(int clientId) throws Exception {
        ByteBuffer outMessage = ByteBuffer.allocate(5);
        outMessage.put((byte) 0);
        outMessage.putInt(clientId);
        // Unlike the other senders, a failure here reaches the caller after reportSendFailure.
        try {
            send(outMessage.array());
            // debug trace text, not logged
            new StringBuilder("inputReportConnect  (").append(this.address).append(":").append(this.port)
                    .append(")  clientid=").append(clientId);


        } catch (Exception e) {
            reportSendFailure();

            throw e;
        }
    }

    public abstract Context getContext();
}
