/*
 * Accepts only the input source given at construction, as judged by that source's equals method.
 */
package com.torrolix.and.keymapper.domain.input;

public final class IdentityFilter implements DeviceFilter {

    private InputSource2 device;

    public IdentityFilter(InputSource2 pDevice) {
        device = pDevice;
    }

    @Override
    public final boolean matches(InputSource2 inputDevice) {
        return device.equals(inputDevice);
    }
}
