/*
 * Gives calibration code the range and dead-band bounds of an axis, a setter for each bound, and
 * recalculate to rederive them all.
 */
package com.torrolix.and.keymapper.domain.input;

public interface AxisCalibrationEditor {
    void setLowLimit(int value);

    void setLowDead(int value);

    int getMin();

    void setHighLimit(int value);

    int getLowDead();

    void setHighDead(int value);

    int getHighDead();

    void recalculate();

    int getHighLimit();

    int getMax();

    int getLowLimit();
}
