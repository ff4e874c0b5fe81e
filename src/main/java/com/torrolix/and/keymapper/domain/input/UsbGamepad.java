/*
 * Represents one interface of a USB device as a gamepad input source built on the shared base
 * device. Identity comes from the USB descriptor: the name and profile use the system device name
 * plus interface id, while the ids add the vendor and product in hex with the interface id and
 * index. Most capability tests return fixed false values, and the input accessors expose the base
 * device's arrays directly.
 */
package com.torrolix.and.keymapper.domain.input;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

@TargetApi(12)
public class UsbGamepad extends BaseDevice {
  private static final String TAG8 = UsbGamepad.class.getSimpleName();
  /**
   * Leading part of getId and toString; buildId omits it.
   */
  public String prefix = "usb:";
  public UsbInterface usbInterface;
  public UsbDevice usbDevice;

  // Another name the drivers use for getIdentity.
  public final Profile getConfiguration() {
    return getIdentity();
  }

  public UsbGamepad(UsbDevice usbDevice, UsbInterface usbInterface, int index) {
    super(DeviceType.GAMEPAD);
    this.usbInterface = usbInterface;
    this.usbDevice = usbDevice;
    this.index = index;

    profile = new Profile(getDeviceKey()) {
      @Override
      public final String getName() {
        return UsbGamepad.this.getDeviceKey();
      }
    };

    name = buildId(usbDevice, usbInterface, index);
  }

  @Override
  public final int getIndex() {
    return index;
  }

  @Override
  public final String getName() {
    return getDeviceKey();
  }

  @Override
  public final String getId() {
    // Form is "usb:" + vendor hex + ":" + product hex + "_" + interface id + "_" + index;
    // interface 0 at index 1 ends in "_0_1".
    return prefix + RampGenerator.toHexString(usbDevice.getVendorId()) + ":" + RampGenerator.toHexString(usbDevice.getProductId()) + "_" + usbInterface.getId() + "_" + index;
  }

  @Override
  public final Axis getAxis(AxisCode ac) {
    // That slot must hold an Axis or the cast throws.
    return (Axis) buttons[ac.code];
  }

  @Override
  public final boolean isMouse() {
    return false;
  }

  @Override
  public final boolean isMultiDevice() {
    return false;
  }

  @Override
  public final AbsAxis2[] getInputs() {
    return buttons;
  }

  @Override
  public final KeyBinding getButtonMap(int i) {
    // No bounds check; an index outside the keys array throws.
    return keys[i];
  }

  @Override
  public final Axis2[] getHats() {
    return axes;
  }

  @Override
  public final ClickMode getProfile() {
    return ClickMode.STANDARD;
  }

  @Override
  public final Profile getIdentity() {
    return profile;
  }

  @Override
  public final boolean isHidden() {
    return false;
  }

  @Override
  public final boolean isSynthetic() {
    return false;
  }

  @Override
  public final boolean isGrabbed() {
    return false;
  }

  @Override
  public final boolean isRelative() {
    return false;
  }

  @Override
  public final boolean isRemovable() {
    return false;
  }

  @Override
  public final boolean isKeyboard() {
    return false;
  }

  @Override
  public final boolean isVirtual() {
    return false;
  }

  @Override
  public final void onTick(int incr) {
  }

  @Override
  public String toString() {
    return prefix +
      "[" +
      name +
      "  nm=" + usbDevice.getDeviceName() +
      ", type=" + type +
      ", slot=" + instanceId +
      "]";
  }

  public final String getDeviceKey() {
    // Used both as the display name and as the profile name.
    return usbDevice.getDeviceName() + "_" + usbInterface.getId();
  }

  public static String buildId(UsbDevice usbDevice, UsbInterface ui, int index) {
    // Same fields as getId but without the prefix and with a trailing dot; the constructor stores
    // it as the instance name.
    return RampGenerator.toHexString(usbDevice.getVendorId()) + ":" + RampGenerator.toHexString(usbDevice.getProductId()) + "_" + ui.getId() + "_" + index + ".";
  }
}
