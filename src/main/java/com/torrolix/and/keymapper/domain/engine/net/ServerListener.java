package com.torrolix.and.keymapper.domain.engine.net;

public abstract interface ServerListener
{
  public abstract void onStart();

  public abstract void onStop();
}
