package com.torrolix.and.keymapper.domain.sequencer;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;

/**
 * Holds the sequencer device, listener and controller; only owner is set here, the others start
 * null.
 */
public final class SequencerHolder implements EngineManager {

    public KeySequencerAction keySequencer;
    public EngineListener engine;
    public EngineController owner;

    public SequencerHolder(EngineController owner) {
        this.owner = owner;
    }

}
