/*
 * Key sequence whose refresh opens the toolbox dialog for the manager's service. This happens only
 * when the manager is unlocked or the service's animateHint flag is off. resetState does nothing.
 */
package com.torrolix.and.keymapper.domain.calibration;

import com.torrolix.and.keymapper.domain.sequencer.KeySequence;
import com.torrolix.and.keymapper.ui.dialog.ToolboxDialog;

public final class RefreshAction extends KeySequence {
    private final DeviceDiscoveryManager manager;

    public RefreshAction(final DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void resetState() {

    }

    @Override
    public final void refresh() {
        if (manager.isUnlocked() || !manager.service.animateHint) {
            ToolboxDialog.show(manager.service);
        }
    }
}
