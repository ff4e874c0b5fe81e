package com.torrolix.and.keymapper.domain.engine.net;

public abstract interface ByteLongCodec
{
  public abstract long bytesToLong(byte[] bytes);

  public abstract byte[] longToBytes(long value);
}
