/*
 * Callback taking one value whose accept may throw checked exceptions.
 */
package com.torrolix.and.keymapper.ui.dialog;

public interface ThrowingConsumer<V> {
    void accept(V value) throws Exception;
}
