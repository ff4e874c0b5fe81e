/*
 * Holds minimum and maximum values for the x, y and z axes as public fields, with a toString that
 * prints all six.
 */
package com.torrolix.and.keymapper.domain.input;

public final class CalibrationRange {
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int maxZ;
    public int minZ;

    @Override
    public final String toString() {
        return "[minX =" + minX + ",maxX+ =" + maxX + ",minY =" + minY + ",maxY =" + maxY + ",minZ =" + minZ + ",maxZ =" + maxZ + "]";
    }
}
