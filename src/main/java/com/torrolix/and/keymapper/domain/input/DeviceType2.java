/*
 * Two-value enum with no fields or methods beyond its constant names.
 */
package com.torrolix.and.keymapper.domain.input;

public enum DeviceType2 {

	// @formatter:off
    TYPE_A,
    TYPE_B;
}
