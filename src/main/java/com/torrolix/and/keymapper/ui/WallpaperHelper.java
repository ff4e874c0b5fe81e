/*
 * Hides and shows the system bar through root commands sent with RootShell.startKeyMapperService.
 * A static wallpaper is saved to the cache directory so it can be put back each time a command
 * completes. setSystemBarHidden is the entry point: hiding backs up the wallpaper first and then
 * sends "ht", and showing sends "st". The static systemBarHidden flag mirrors a saved setting that
 * is written when a command is launched and read back by loadSystemBarHidden.
 */
package com.torrolix.and.keymapper.ui;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.CommandCallback;
import com.torrolix.and.keymapper.support.RootShell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperHelper {
    private static final String logTag = WallpaperHelper.class.getSimpleName();
    /**
     * Set when a hide or show command is launched, not when it completes; loadSystemBarHidden
     * reloads it from settings.
     */
    public static boolean systemBarHidden;

    private static void runWallpaperCommand(final String command, final Context context) throws IOException {
        // The restore runs on completion whether or not the command succeeded; without a backup
        // file, nothing is restored.
        RootShell.startKeyMapperService(command, context, new CommandCallback() {
            @Override
            public void onComplete(final boolean success, final StringBuilder errors) {
                restoreWallpaper(context);
            }

            @Override
            public void onError() {
                String tag = logTag;
            }
        });
    }

    public static void backupWallpaper(final Context context) {
        // An existing backup is kept, so repeated hides never replace the first saved wallpaper
        // with a later one.
        if (!hasWallpaperBackup(context)) {

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

            // A non-null WallpaperInfo means a live wallpaper, which has no bitmap to save, so
            // only static wallpapers are backed up.
            if (wallpaperManager.getWallpaperInfo() == null) {
                BitmapDrawable drawable = (BitmapDrawable) wallpaperManager.getDrawable();
                Bitmap bitmap = drawable.getBitmap();

                String wallpaperPath = getWallpaperPath(context);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(wallpaperPath);
                    // PNG is lossless, so the quality value of 90 has no effect; a false return
                    // becomes an exception so the failure path runs.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                        throw new IOException("Wallpaper compression failed");
                    }
                    fos.close();
                    fos = null;
                } catch (Exception exception) {
                    Log.e(logTag, "Wallpaper backup failed", exception);
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // A partial file is deleted so that hasWallpaperBackup does not report a
                    // broken backup.
                    new File(wallpaperPath).delete();
                }

            }
        }
    }

    private static boolean hasWallpaperBackup(final Context context) {
        String wallpaperPath = getWallpaperPath(context);
        File file = new File(wallpaperPath);
        return file.exists();
    }

    public static void deleteWallpaperBackup(final Context context) {
        // The bar is shown before the file goes away; the restore triggered by that command only
        // runs if the file still exists at completion.
        showSystemBar(context);
        File file = new File(getWallpaperPath(context));
        if (file.exists()) {
            file.delete();
            file.deleteOnExit();
        }
    }

    public static void restoreWallpaper(final Context context) {
        if (hasWallpaperBackup(context)) {
            FileInputStream stream = null;
            try {
                WallpaperManager manager = WallpaperManager.getInstance(context);
                stream = new FileInputStream(getWallpaperPath(context));
                // setStream reads the saved PNG and sets it as the wallpaper; the stream is closed
                // in finally on both paths.
                manager.setStream(stream);
            } catch (Exception exception) {
                Log.e(logTag, "Wallpaper restore failed", exception);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private static String getWallpaperPath(final Context context) {
        return context.getCacheDir() + "/wallpaper";
    }

    public static void hideSystemBar(final Context context) {
        try {
            runWallpaperCommand("ht", context);
            // The setting and the flag change only if launching the command did not throw, before
            // the command has finished.
            AppSettings.setBoolean("setup_systembar_hidden", true);
            systemBarHidden = true;
        } catch (IOException e) {
            Log.e(logTag, "Hiding the system bar failed", e);
        }
    }

    public static void showSystemBar(final Context context) {
        try {
            runWallpaperCommand("st", context);
            // Removing the setting, rather than storing false, makes loadSystemBarHidden fall back
            // to its false default.
            AppSettings.removeSetting("setup_systembar_hidden");
            systemBarHidden = false;
        } catch (IOException e) {
            Log.e(logTag, "Showing the system bar failed", e);
        }
    }

    public static boolean loadSystemBarHidden() {
        systemBarHidden = AppSettings.getBoolean2("setup_systembar_hidden", false);
        return systemBarHidden;
    }

    /**
     * False shows the bar. True backs up the wallpaper and then hides the bar on a new thread, so
     * the backup exists before the command whose completion restores it.
     */
    public synchronized static void setSystemBarHidden(final boolean hidden) {
        if (!hidden) {
            showSystemBar((KeyMapperApplication) AppHolder.application);
        } else {
            // The lock is released once the thread starts, so the background work of two quick
            // calls can overlap.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    backupWallpaper((KeyMapperApplication) AppHolder.application);
                    hideSystemBar((KeyMapperApplication) AppHolder.application);
                }
            }).start();
        }
    }
}
