/*
 * Marker interface with no methods; SequencerHolder implements it.
 */
package com.torrolix.and.keymapper.domain.engine;

public interface EngineManager {
}
