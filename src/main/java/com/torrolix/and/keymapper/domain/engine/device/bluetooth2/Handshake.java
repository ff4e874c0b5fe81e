/*
 * Builds fixed handshake packets whose last byte is the XOR of all earlier bytes, and writes them
 * to an output stream. sendStartup sends the start and end packets in that order. replyToHandshake
 * checks an incoming buffer's header and checksum and answers only when both pass.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import java.io.IOException;
import java.io.OutputStream;

public class Handshake {
    private static final String TAG = Handshake.class.getSimpleName();
    static final byte[] startPacket;
    static final byte[] endPacket;
    static final byte[] resetPacket;
    public static final byte[] ackPacket;

    static {
        startPacket = buildPacket('C');
        endPacket = buildPacket('A');
        resetPacket = buildPacket('D');

        // 3 - 1 evaluates to 2; the final byte is then overwritten with the XOR of the first five.
        ackPacket = new byte[]{'Z', 4, 1, 3 - 1, (byte) 255, (byte) 162};

        int acc = 0;
        for (int b = 0; b < ackPacket.length - 1; b++) {
            acc = acc ^ ackPacket[b];
        }
        ackPacket[ackPacket.length - 1] = (byte) acc;
    }

    private static byte[] buildPacket(int chr) {
        // packet[4] starts at 0, so XORing in bytes 0 to 3 leaves the checksum there; for 'C' this
        // is 90 ^ 5 ^ 67 ^ 1 = 29.
        byte[] packet = new byte[5];
        packet[0] = 'Z';
        packet[1] = 5;
        packet[2] = (byte) chr;
        packet[3] = 1;

        // Last byte is the XOR checksum of the preceding bytes
        for (int cc = 0; cc < packet.length - 1; cc++) {
            packet[packet.length - 1] ^= packet[cc];
        }
        return packet;
    }


    public static void sendStartup(OutputStream _out) throws IOException {
        _out.write(startPacket);
        _out.write(endPacket);
        _out.flush();
    }

    public static void replyToHandshake(byte[] buffer, OutputStream _out) throws IOException {

        // Is this an 'hello' packet?
        if ((buffer[0] ^ 'Z') == 0 && (buffer[1] ^ 13) == 0 && (buffer[3] ^ 1) == 0) {

            // Is this packet valid? Do the checksum to find out
            int acc = 0;
            // The loop covers buffer[1] + 2 = 15 bytes including the checksum, so the buffer needs
            // at least 15 bytes, and a valid packet XORs to 0.
            for (int b = 0; b < buffer[1] + 2; b += 1) {
                acc ^= buffer[b];
            }

            if (acc == 0) {
                // Acknowledge packet, then keep going
                byte[] reply = new byte[]{'Z', 5, (byte) 255, 1, 2, 1, (byte) 161};

                acc = 0;
                for (int b = 0; b < reply.length - 1; b++) {
                    acc = acc ^ reply[b];
                }
                reply[reply.length - 1] = (byte) acc;

                _out.write(reply);
                _out.flush();
            }
        }
    }
}
