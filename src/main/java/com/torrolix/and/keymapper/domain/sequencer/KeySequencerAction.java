/*
 * A non-removable MISC-type device with the constant name "-1001" and id "KeySequencer", so every
 * instance reports the same identity.
 */
package com.torrolix.and.keymapper.domain.sequencer;

import com.torrolix.and.keymapper.domain.input.BaseDevice;
import com.torrolix.and.keymapper.domain.input.DeviceType;

public final class KeySequencerAction extends BaseDevice {
    public KeySequencerAction() {
        super(DeviceType.MISC);
    }

    @Override
    public final String getName() {
        return "-1001";
    }

    @Override
    public final String getId() {
        return "KeySequencer";
    }

    @Override
    public final boolean isRemovable() {
        return false;
    }
}
