package com.torrolix.and.keymapper;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Robolectric starts this in place of KeyMapperApplication (its "Test" name convention). An
 * installed app always has a signing certificate, which Robolectric's package manager leaves
 * out; the start reads it, so the package gets one before the application starts.
 */
public class TestKeyMapperApplication extends KeyMapperApplication {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("00")};
        super.onCreate();
    }
}
