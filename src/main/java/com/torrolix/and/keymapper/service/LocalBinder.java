/*
 * Binder contract that returns the bound service; BoundServiceConnection casts to it.
 */
package com.torrolix.and.keymapper.service;

public interface LocalBinder<T> {
    T getService();
}
