package com.torrolix.and.keymapper.domain.engine.action;

/**
 * An empty marker interface that declares no methods.
 */
public interface Resettable {
}
