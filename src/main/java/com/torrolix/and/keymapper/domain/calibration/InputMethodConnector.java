/*
 * Input device that sends its key events on to the input method as hardware keys. The constructor
 * runs the KeySetup key, button-group and media-key setup on this device before any event arrives.
 * It reports a fixed id and cannot be removed.
 */
package com.torrolix.and.keymapper.domain.calibration;

import com.torrolix.and.keymapper.KeyMapperInputMethod;
import com.torrolix.and.keymapper.domain.engine.bluetooth.KeySetup;
import com.torrolix.and.keymapper.domain.input.BaseDevice;
import com.torrolix.and.keymapper.domain.input.KeyBinding;

public final class InputMethodConnector extends BaseDevice {

    public InputMethodConnector() {
        KeySetup.setupKeys(this, null, false);
        KeySetup.setupButtonGroups(this);
        KeySetup.setupMediaKeys(this);
    }

    @Override
    public final void fireKeyChar(final int index, final int value, final char keyChar) {
        // index has to lie within keys or the array access throws. A positive value sends a press
        // and zero or less sends a release, so value 1 presses the binding's code and value 0
        // releases it.
        final KeyBinding binding = keys[index];
        binding.value = value;
        KeyMapperInputMethod.sendHardwareKey(binding.code, value > 0);
    }

    @Override
    public final String getName() {
        return "-1000";
    }

    @Override
    public final String getId() {
        return "IME_Connector";
    }

    @Override
    public final boolean isRemovable() {
        return false;
    }
}
