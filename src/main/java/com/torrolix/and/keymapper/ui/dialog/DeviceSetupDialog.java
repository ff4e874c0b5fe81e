package com.torrolix.and.keymapper.ui.dialog;

/**
 * Guard flag cleared by the DeviceSetupDialog$ listeners.
 */
public final class DeviceSetupDialog {

    public static boolean shown;
}
