package com.torrolix.and.keymapper.support;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for DeviceInfo.
 */
public final class FileUtils {

    /**
     * Writes the raw resource to targetPath, replacing what was there.
     */
    public static void copyRawResource(Context context, int resourceId, String targetPath) throws IOException {
        StreamUtils.copyStream(context.getResources().openRawResource(resourceId), new FileOutputStream(targetPath));
    }
}
