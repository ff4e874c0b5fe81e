package com.torrolix.and.keymapper.domain.engine.action;

/**
 * Receiver that takes nothing and does nothing; NullAction adds nothing to it.
 */
public class Sink {
}
