package com.torrolix.and.keymapper.domain.engine.net;

public abstract interface ByteLongCodec
{
  public abstract long bytesToLong(byte[] paramArrayOfByte);

  public abstract byte[] longToBytes(long paramLong);
}
