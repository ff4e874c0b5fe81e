package com.torrolix.and.keymapper.support;

import android.app.Application;

import com.torrolix.and.keymapper.Theme;

/**
 * The running application, set first thing in KeyMapperApplication.onCreate, and the folder
 * DeviceInfo.getAppDirectory opens (the external app folder, Theme.appDir).
 */
public final class AppHolder {
    public static Application application;
    public static String dataDirectoryPath = Theme.appDir;
}
