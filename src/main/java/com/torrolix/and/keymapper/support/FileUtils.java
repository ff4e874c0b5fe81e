package com.torrolix.and.keymapper.support;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers for DeviceInfo.
 */
public final class FileUtils {

    /**
     * Writes the raw resource to targetPath, replacing what was there.
     */
    public static void copyRawResource(Context context, int resourceId, String targetPath) throws IOException {
        InputStream in = context.getResources().openRawResource(resourceId);
        FileOutputStream out;
        try {
            out = new FileOutputStream(targetPath);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        StreamUtils.copyStream(in, out);
    }
}
