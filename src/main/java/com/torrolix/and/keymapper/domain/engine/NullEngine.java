/*
 * DelegatingEngine with a null delegate, so no callback is forwarded.
 */
package com.torrolix.and.keymapper.domain.engine;

public final class NullEngine extends DelegatingEngine {
    public NullEngine() {
        super(null);
    }
}
