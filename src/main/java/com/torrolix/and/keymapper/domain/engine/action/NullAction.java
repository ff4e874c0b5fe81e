/*
 * A Sink subclass that adds no members or behaviour of its own.
 */
package com.torrolix.and.keymapper.domain.engine.action;

public final class NullAction extends Sink {
}
