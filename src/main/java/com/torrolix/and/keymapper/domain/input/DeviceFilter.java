/*
 * Predicate deciding whether a given input source is accepted.
 */
package com.torrolix.and.keymapper.domain.input;

public interface DeviceFilter {

    boolean matches(InputSource2 inputDevice);
}
