/*
 * Pairs a KeyBinding with the bit value that IcadeDevice passes to pressBit for it.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import com.torrolix.and.keymapper.domain.input.KeyBinding;

final class PadBinding extends Binding {
    KeyBinding button;

    public PadBinding(KeyBinding button, int code) {
        this.button = button;
        this.code = code;
    }
}
