/*
 * Fills a list in place with a response curve built from the limits an AxisCalibrationEditor
 * reports, appending segments from the low end to the high end. It also formats raw values as
 * zero-padded binary or hex text.
 */
package com.torrolix.and.keymapper.domain.input;

import java.util.List;

public final class RampGenerator {
    public static void fillRamp(List<Integer> ramp, AxisCalibrationEditor cd, int min, int max, boolean invert) {
        int val;
        int samples;
        ramp.clear();
        // Swapping makes the low saturated segment hold max and the high one min.
        if (invert) {
            int swap = max;
            max = min;
            min = swap;
        }
        for (val = Math.abs(cd.getLowLimit() - cd.getMin()); val > 0; val--) {
            ramp.add(min);
        }
        samples = Math.abs(cd.getLowDead() - cd.getLowLimit());
        for (val = 0; val < samples; val++) {
            // Falls from min toward zero without reaching it: min -100 over 4 samples gives -100,
            // -75, -50, -25. Zero samples skip the loop, so no division by zero occurs.
            ramp.add(Integer.valueOf((int) Math.round((((double) (samples - val)) * ((double) min)) / ((double) samples))));
        }
        // The bound is inclusive, so equal lowDead and highDead still give one zero.
        for (val = 0; val <= Math.abs(cd.getLowDead() - cd.getHighDead()); val++) {
            ramp.add(Integer.valueOf(0));
        }
        samples = Math.abs(cd.getHighLimit() - cd.getHighDead());
        for (val = 1; val <= samples; val++) {
            // Starts at 1 so zero is not repeated: max 100 over 4 samples gives 25, 50, 75, 100.
            ramp.add(Integer.valueOf((int) Math.round((((double) val) * ((double) max)) / ((double) samples))));
        }
        for (val = Math.abs(cd.getMax() - cd.getHighLimit()); val > 0; val--) {
            ramp.add(max);
        }
    }

    /**
     * Holds min from lowLimit through highDead inclusive, then climbs linearly to max.
     * Example: min 0, max 100 and 4 samples give 25,50,75,100. invert negates both ends.
     */
    public static void fillSymmetricRamp(List<Integer> ramp, AxisCalibrationEditor cd, int min, int max, boolean invert) {
        int i;
        ramp.clear();
        if (invert) {
            min *= -1;
            max *= -1;
        }
        for (i = 0; i <= Math.abs(cd.getLowLimit() - cd.getHighDead()); i++) {
            ramp.add(Integer.valueOf(min));
        }
        int samples = Math.abs(cd.getHighLimit() - cd.getHighDead());
        for (i = 1; i <= samples; i++) {
            ramp.add(Integer.valueOf(min + ((int) Math.round((((double) ((max - min) * i)) / ((double) samples)) - ((double) 0)))));
        }
        for (i = Math.abs(cd.getMax() - cd.getHighLimit()); i > 0; i--) {
            ramp.add(max);
        }
    }

    /**
     * Prepends s until the length reaches n; longer strings are returned unchanged.
     */
    private static String padLeft(String s, int n, String s2) {
        StringBuilder res = new StringBuilder(s2);
        while (res.length() < n) {
            res.insert(0, s);
        }
        return res.toString();
    }

    public static String toBinaryString(int raw) {
        // 5 gives "00000101"; a negative value yields all 32 bits, with no padding or truncation.
        return padLeft("0", 8, Integer.toBinaryString(raw).trim());
    }

    public static String toHexString(int raw) {
        // 31 gives "001f".
        return padLeft("0", 4, Integer.toHexString(raw).trim());
    }
}
