package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.os.Vibrator;

/**
 * Holds the vibrator used for touch feedback while the service runs.
 */
public final class FeedbackManager {
    public static Vibrator vibrator;

    public static void init(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void release(Context context) {
        if (vibrator != null) vibrator.cancel();
        vibrator = null;
    }
}
