/*
 * Saves a seek bar's final position as the network port scan timeout in AppSettings when the user
 * releases the thumb. Progress changes during the drag and the drag start are ignored.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import com.torrolix.and.keymapper.support.AppSettings;

public final class PreferenceSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final DeviceDiscoveryManager manager;

    public PreferenceSeekListener(final DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {

    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
        final int progress = seekBar.getProgress();
        final SharedPreferences preferences = manager.preferences;
        // The raw progress is stored unchanged. For example, a bar left at 500 sets the timeout
        // setting to 500.
        AppSettings.setNetPortScanTimeout(progress);
    }
}
