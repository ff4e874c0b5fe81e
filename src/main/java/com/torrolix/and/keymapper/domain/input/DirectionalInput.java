/*
 * An input source with a resting centre that reports which side of it the input is on.
 */
package com.torrolix.and.keymapper.domain.input;

public interface DirectionalInput extends InputSource {
    int getCenter( );

    boolean isBelowCenter( );

    boolean isAboveCenter( );
}
