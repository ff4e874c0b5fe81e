/*
 * Holds the static open flag read and cleared by the input device settings dialog.
 */
package com.torrolix.and.keymapper.ui.dialog;

public class InputDeviceDialog {

    public static boolean shown;
    public static final String TAG = InputDeviceDialog.class.getSimpleName();

}
