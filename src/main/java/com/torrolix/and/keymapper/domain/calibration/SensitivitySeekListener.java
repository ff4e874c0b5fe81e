/*
 * Passes a seek bar's final position to the engine through EngineController.setCIndex, but only
 * when the user releases the thumb. Intermediate progress changes and the start of a drag are
 * ignored.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.widget.SeekBar;

import com.torrolix.and.keymapper.EngineController;

public final class SensitivitySeekListener implements SeekBar.OnSeekBarChangeListener {
    private final DeviceDiscoveryManager manager;

    public SensitivitySeekListener(final DeviceDiscoveryManager manager) {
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
        // Releasing the thumb at 30 calls setCIndex(30).
        EngineController.setCIndex(seekBar.getProgress());
    }
}
