package com.torrolix.and.keymapper.domain.engine.net;

import java.nio.ByteBuffer;

interface MessageHandler
{
  public abstract boolean handle(ByteBuffer content);
}
