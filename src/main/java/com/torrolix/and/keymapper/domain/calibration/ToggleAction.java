/*
 * Key sequence whose refresh calls handleDefaultProfile on the service, but only while the manager
 * reports that it is unlocked. Otherwise, and in resetState, it does nothing.
 */
package com.torrolix.and.keymapper.domain.calibration;

import com.torrolix.and.keymapper.domain.sequencer.KeySequence;

public final class ToggleAction extends KeySequence {
    private final DeviceDiscoveryManager manager;

    public ToggleAction(final DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void resetState() {

    }

    @Override
    public final void refresh() {
        if (manager.isUnlocked()) {
            manager.service.handleDefaultProfile();
        }
    }
}
