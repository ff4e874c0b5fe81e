/*
 * Common contract for inputs: setUpAxes configures outputs, and the getters report raw, ramped,
 * normalized and offset values per axis, plus the touched state.
 */
package com.torrolix.and.keymapper.domain.input;

@SuppressWarnings( {"UnusedDeclaration", "BooleanMethodIsAlwaysInverted"} )

public interface InputSource extends Control {

    // Implementations read these arguments differently: some as ramp bounds, others as fixed
    // outputs, and several ignore the flags.
    void setUpAxes(int xNegValue, int xPosValue, boolean invertX, int yNegValue, int yPosValue, boolean invertY, boolean symmetricX, boolean symmetricY);

    boolean isInverted( );

    int getX( );

    int getOrientation( );

    float getNormalizedX( );

    int getAbsX( );

    void reset( );

    int getOffsetX();

    int touchedFlag();

    boolean isTouched();

    int getAbsY();

    int getY();

    float getNormalizedY();

    int getOffsetY();


}
