package com.torrolix.and.keymapper.domain.input;

import android.graphics.Point;

/**
 * Contract a device exposes to the engine: identity, event firing, axis and button state, and
 * capability flags.
 */
public interface InputSource2 {

  String getId();

  boolean isRemovable();

  int readAxis(int axis_ev_id, int ev_code, int nv);

  Axis getAxis(AxisCode ac);

  String getName();

  void setValue(int value);

  void setValues(int key, int t2);

  void fireKey(int t1, int keycode, char keychar);

  void fireMotion(int type1, int type2, int code2, int value2, char keychar);

  int getKeyState(int t1, int t2, int t3);

  void fireKeyChar(int t1, int tc2, char keychar);

  void fireAxis(int type1, int code2, int value2, int axisindex, char c);

  Axis2 getAxisState(int code1);

  void setAxisState(int code1, int value);

  void fireEvent(int type1, int code2, int value2);

  DeviceType getType();

  void setMode(int mode);

  void setSlot(int slot);

  int getSlot();

  int getSize();

  AbsAxis2[] getInputs();

  Axis2[] getHats();

  int getCount();

  Profile getIdentity();

  String getDescription();

  boolean isReady();

  boolean isOpen();

  boolean isKeyboard();

  boolean isMouse();

  boolean isJoystick();

  boolean isMultiDevice();

  boolean isDisabled();

  /**
   * getProfile returns a ClickMode while getIdentity returns the Profile. Keep them apart when
   * implementing.
   */
  ClickMode getProfile();

  boolean isHidden();

  boolean isSynthetic();

  boolean isGrabbed();

  boolean isRelative();

  boolean isVirtual();

  void reset();

  KeyBinding[] getButtons();

  KeyBinding getButtonMap(int t1);

  void setButton(int key_id, int keyStatus);

  void setEnabled(boolean value);

  Point getLastPosition();

  Point getLastTouch();

  String getDeviceName();

  String getLabel();

  // Touch calls under the names some actions use: the next tracking id (getSize), touch down
  // (getKeyState), move (fireEvent) and up (setSlot).

  default int nextHandle() { return getSize(); }

  default int obtainPointer(int x, int y, int trackingId) { return getKeyState(x, y, trackingId); }

  default int addPointer(int x, int y, int trackingId) { return getKeyState(x, y, trackingId); }

  default void movePointer(int x, int y, int slot) { fireEvent(x, y, slot); }

  default void removePointer(int slot) { setSlot(slot); }

  // The device tests under the names the device discovery uses. isGrabbed is true for a touch
  // device (one with a touch protocol, and the network peer), isSynthetic for the slot protocol,
  // isVirtual for the app's own output devices, isRemovable only for the network peer, isMouse
  // for a device the engine grabbed (its unmapped events must be passed on), isRelative for a
  // touch device that also has keys, isOpen for the camera, isReady for touch and attached
  // Bluetooth devices, and isKeyboard is the mouse test (relative X/Y and BTN_MOUSE).

  default boolean isTouchScreen() { return isGrabbed(); }

  default boolean isMultiTouch() { return isSynthetic(); }

  default boolean isTouchPad() { return isRelative(); }

  default boolean isNetwork() { return isRemovable(); }

  default boolean isOutputDevice() { return isVirtual(); }

  default boolean isPassthrough() { return isMouse(); }

  default boolean isImageDevice() { return isOpen(); }

  default boolean isAdvanced() { return isReady(); }

  default boolean hasMouseButtons() { return isKeyboard(); }
}
