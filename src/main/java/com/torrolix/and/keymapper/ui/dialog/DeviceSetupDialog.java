/*
 * Builds the device discovery setup dialog with eight checkable device kinds, whose starting
 * states come from AppSettings, then posts the dialog to the main thread. The static shown flag is
 * set here and is cleared by the accept, cancel-button and cancel listeners, so repeat calls are
 * dropped while one is pending or open.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.RootShell;

/**
 * Guard flag cleared by the DeviceSetup listeners.
 */
public final class DeviceSetupDialog {

    public static boolean shown;

    /**
     * The device kinds to discover (refresh devices): each choice is stored at once
     * (DeviceSetupChoiceListener, same order), Accept starts discovery (command 130). Ignored while one
     * is open.
     */
    public static void show(KeyMapperService service) {
        if (!shown) {
            shown = true;
            // Root availability picks two defaults. With root, "Input devices" starts checked and
            // "USB devices" unchecked; without root, the reverse. Saved values override both.
            boolean rooted = RootShell.isRootAvailable(false);
            CharSequence[] items = {"Input devices", "USB devices", "Bluetooth devices", "Multitouch", "Sensors", "Image", "Net devices", "Key sequencer"};
            // Each entry pairs with the item at the same index and reads the same key that
            // DeviceSetupChoiceListener writes, so a saved choice shows up the next time.
            boolean[] checked = {AppSettings.getBoolean2("setup_input_device_enable", rooted),
                    AppSettings.getBoolean2("setup_usb_device_enable", !rooted),
                    AppSettings.getBoolean2("setup_bluetooth_device_enable", true),
                    AppSettings.getBoolean2("setup_multitouch_device_enable", true),
                    AppSettings.getBoolean2("setup_sensor_device_enable", false),
                    AppSettings.getBoolean2("setup_image_device_enable", false),
                    AppSettings.getBoolean2("setup_net_device_enable", false),
                    AppSettings.getBoolean2("setup_key_sequencer", true)};
            AlertDialog.Builder builder = new AlertDialog.Builder(service);
            builder.setIcon(R.drawable.logo);
            builder.setTitle(R.string.setup_input_profile_refresh);
            builder.setMultiChoiceItems(items, checked, new DeviceSetupChoiceListener());
            builder.setPositiveButton(R.string.general_accept, new DeviceSetupAcceptListener(service));
            builder.setNegativeButton(R.string.general_cancel, new DeviceSetupCancelButtonListener());
            builder.setOnCancelListener(new DeviceSetupCancelListener());
            // The builder is prepared on the calling thread, and only the showing is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new DeviceSetupShowRunnable(builder));
        }
    }
}
