/*
 * Names every shape a DecoratedButton can draw, each flagged as directional: true for the arrows
 * and the corner bands, false for the rest.
 */
package com.torrolix.and.keymapper.ui;

public enum Decoration {
  UP(true),
  DOWN(true),
  LEFT(true),
  RIGHT(true),
  UPLEFT(true),
  UPRIGHT(true),
  DOWNLEFT(true),
  DOWNRIGHT(true),
  COMBI(false),
  TOPLEFT(true),
  TOPRIGHT(true),
  BOTTOMLEFT(true),
  BOTTOMRIGHT(true),
  TOPLEFT_TOUCH(true),
  TOPRIGHT_TOUCH(true),
  BOTTOMLEFT_TOUCH(true),
  BOTTOMRIGHT_TOUCH(true),
  PLAIN(false),
  CENTER(false),
  KEY(false),
  JOYSTICK(false),
  MOUSE(false),
  FUNCTION(false),
  HYBRID_POINTER(false);

  private boolean directional;

  Decoration(boolean directional) {
    this.directional = directional;
  }
}
