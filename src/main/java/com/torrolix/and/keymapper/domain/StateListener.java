/*
 * Declares a two-callback contract that implementers receive on start and on stop.
 */
package com.torrolix.and.keymapper.domain;

public abstract interface StateListener
{
  public abstract void onStart();

  public abstract void onStop();
}
