/*
 * Encodes a frame length as one unsigned byte, so lengths run from 0 to 255. longToBytes rejects
 * any other value, and bytesToLong accepts exactly one byte.
 */
package com.torrolix.and.keymapper.domain.engine.net;

public final class SingleByteCodec implements ByteLongCodec {

    private final int headerLength = 1;
    private final long maxPayload = 255;


    public long bytesToLong(byte[] bytes) {
        if (bytes.length != 1) {
            throw new IllegalStateException("Wrong number of bytes, must be 1");
        }
        // Masking with 0xff reads the byte as unsigned: the byte -1 gives 255, not -1.
        return (long) (bytes[0] & 0xff);
    }

    public byte[] longToBytes(long size) {
        if (size < 0 || size > maxPayload) {
            throw new IllegalStateException("Illegal size: less than 0 or greater than 255");
        }
        return new byte[]{(byte) (size & 0xff)};
    }
}
