/*
 * Root interface for every input element; it only reports whether the element is marked secondary.
 */
package com.torrolix.and.keymapper.domain.input;

public interface Control {
    boolean isSecondary();
}
