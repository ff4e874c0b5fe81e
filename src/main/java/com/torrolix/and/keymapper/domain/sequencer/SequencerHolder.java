package com.torrolix.and.keymapper.domain.sequencer;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;

/**
 * Holds the sequencer device, listener and controller; only delegate is set here, the others start
 * null.
 */
public final class SequencerHolder implements EngineManager {

    public KeySequencerAction keySequencer;
    public EngineListener engine;
    public EngineController delegate;

    public SequencerHolder(EngineController delegate) {
        this.delegate = delegate;
    }

}
