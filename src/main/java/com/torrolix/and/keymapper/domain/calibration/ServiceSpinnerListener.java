/*
 * Applies a spinner selection to the service's overlay orientation. The chosen position is passed
 * as the orientation index, together with false as the second argument.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.view.View;
import android.widget.AdapterView;

import com.torrolix.and.keymapper.KeyMapperService;

public final class ServiceSpinnerListener implements AdapterView.OnItemSelectedListener {
    private final DeviceDiscoveryManager manager;
    private final KeyMapperService service;

    public ServiceSpinnerListener(final DeviceDiscoveryManager discoveryManager, final KeyMapperService keyMapperService) {
        this.manager = discoveryManager;
        service = keyMapperService;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View spinner, final int position, final long id) {
        // The overlay may be null. In that case a selection changes nothing here, and clearing the
        // selection never has any effect.
        if (service.overlay != null) {
            service.overlay.setOrientationByIndex(position, false);
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {

    }
}
