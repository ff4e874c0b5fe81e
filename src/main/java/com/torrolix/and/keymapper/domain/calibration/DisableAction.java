/*
 * Key sequence whose refresh calls toggle(true, false) on the discovery manager's service. It
 * keeps no state, so resetState does nothing.
 */
package com.torrolix.and.keymapper.domain.calibration;

import com.torrolix.and.keymapper.domain.sequencer.KeySequence;

public final class DisableAction extends KeySequence {
    private final DeviceDiscoveryManager manager;

    public DisableAction(final DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void resetState() {

    }

    @Override
    public final void refresh() {
        manager.service.toggle(true, false);
    }
}
