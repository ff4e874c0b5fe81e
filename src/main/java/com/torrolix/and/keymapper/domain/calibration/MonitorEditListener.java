/*
 * Engine listener that hands each key-down to its parent first and then watches for one of the
 * given keys. The first matching press shows a resume toast and calls applyMappings on the
 * service. The dispatched flag makes this happen at most once for each listener instance.
 */
package com.torrolix.and.keymapper.domain.calibration;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.engine.DelegatingEngine;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.Set;

public final class MonitorEditListener extends DelegatingEngine {

    private final DeviceDiscoveryManager manager;
    private final Set keys;
    boolean dispatched = false;

    public MonitorEditListener(final DeviceDiscoveryManager manager, final Set keys) {
        super(null);
        this.manager = manager;
        this.keys = keys;
    }

    @Override
    public final void onKeyDown(final int keyCode, final int symbolicKeyCode, final InputSource2 inputSource) {
        super.onKeyDown(keyCode, symbolicKeyCode, inputSource);
        final String tag = DeviceDiscoveryManager.TAG;
        new StringBuilder("startMonitorEdit - resume (dispatched=").append(dispatched).append(") ").append(keyCode);
        // For example, a keyCode of 24 held in keys with symbolicKeyCode 1 triggers the resume. A
        // second identical press is ignored because dispatched is already true.
        if (!dispatched && symbolicKeyCode == 1 && keys.contains(keyCode)) {
            Toasts.showToast(R.string.message_process_resume);
            dispatched = true;
            manager.service.applyMappings();
        }
    }
}
