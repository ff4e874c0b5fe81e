/*
 * Category tags for input sources, stored and reported by BaseDevice.
 */
package com.torrolix.and.keymapper.domain.input;

public enum DeviceType {
    KEYBOARD, KEYBOARD_PARTIAL, POINTER, GAMEPAD, TOUCH, SENSOR, IMAGE, NET, NET_SERVER, MISC
}
