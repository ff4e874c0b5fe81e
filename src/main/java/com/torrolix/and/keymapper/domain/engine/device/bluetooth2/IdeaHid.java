/*
 * Holds only a public, mutable static display-name string.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

public final class IdeaHid {

    public static String deviceName = "Idea HID";
}
