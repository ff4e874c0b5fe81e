package com.torrolix.and.keymapper;

import com.torrolix.and.keymapper.domain.engine.DelegatingEngine;

/**
 * The engine input that the Bluetooth drivers write their events to: it relays them to the
 * engine's current listener, which EngineController.setCallback hands on to it.
 */
public final class InputSystem {
    public static final DelegatingEngine writer = new DelegatingEngine(null);
    public static final DelegatingEngine inputWriter = writer;

    private InputSystem() {
    }
}
