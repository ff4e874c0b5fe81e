/*
 * Selects a network device by name whenever a spinner item is chosen. The item at the chosen
 * position is turned into a string and passed to the manager.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    private final DeviceDiscoveryManager manager;

    public SpinnerSelectListener(final DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // String.valueOf turns a null item into the text "null" rather than throwing.
        manager.selectNetDevice(String.valueOf(parent.getItemAtPosition(position)));
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {

    }
}
