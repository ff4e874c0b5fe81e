/*
 * Formats raw device report bytes as text: each byte is masked to 0-255 and rendered with
 * RampGenerator.toBinaryString. One method dumps every byte, and one lists only the bytes that
 * differ from a snapshot the caller keeps. A third writes a full line with change marks to
 * DeviceCapture when anything changed. Snapshot arrays are updated in place, so repeated calls
 * report only new changes.
 */
package com.torrolix.and.keymapper.domain.engine.device;

import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.RampGenerator;
import com.torrolix.and.keymapper.ui.dialog.DeviceCapture;

public class InputLogger {
    private static final String TAG = InputLogger.class.getSimpleName();

    public static final int[] codeMap = {8, 9, 1, 5, 4, 6, 2, 10, 0, 0, 0, 0, 0, 0, 0, 0};

    public static void logInputData(byte[] data, InputSource2 dev, int count) {
        logInputDataLabeled("logInputData", data, dev, count);
    }

    public static void logInputDataLabeled(String label, byte[] data, InputSource2 dev, int count) {
        StringBuilder b = new StringBuilder();
        b.append(dev.toString()).append(" [");
        for (int i = 0; i < count; i++) {
            int x = data[i];
            // Masking turns a signed byte such as -1 into 255 before formatting.
            x &= 0xFF;
            b.append(" #").append(i).append(" ");
            b.append(RampGenerator.toBinaryString(x));
        }
        b.append("] ");
    }

    public static void logInputChanges(byte[] data, byte[] stats, InputSource2 dev, int count, String deviceTag) {
        StringBuilder b = new StringBuilder();
        b.append(dev.toString()).append(" [");
        for (int i = 0; i < count; i++) {
            int value = data[i];
            value &= 0xFF;
            // data and stats must both hold at least count entries; stats keeps the last value
            // seen at each index.
            if (value != (stats[i] & 0xFF)) {
                b.append(" #").append(i).append(" ");
                b.append(RampGenerator.toBinaryString(value));
                stats[i] = (byte) value;
            }
        }
        b.append("] ");
    }

    public static boolean logInputStringChanges(byte[] data, String[] stats, InputSource2 dev, int count, String deviceTag) {
        boolean newData = false;
        StringBuilder b = new StringBuilder();
        b.append(dev.toString());
        for (int i = 0; i < count; i++) {
            int value = data[i];
            value &= 0xFF;
            String s = RampGenerator.toBinaryString(value);
            b.append(",").append(s);
            // A null snapshot entry never equals a string, so on the first call every byte is
            // marked with * and the method returns true.
            if (!s.equals(stats[i])) {
                b.append(",*");
                stats[i] = s;
                newData = true;
            } else {
                b.append(", ");
            }
        }
        b.append("\n");

        if (newData) {
            DeviceCapture.appendText(b.toString());
        }

        return newData;
    }

}
