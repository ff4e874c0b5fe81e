package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import com.torrolix.and.keymapper.InputSystem;
import com.torrolix.and.keymapper.domain.engine.DelegatingEngine;

/**
 * The same engine input as InputSystem.writer, under the name some drivers use.
 */
public final class InputDispatcher {
    public static final DelegatingEngine writer = InputSystem.writer;

    private InputDispatcher() {
    }
}
