/*
 * Forwards relative X/Y deltas from a kernel input device to the mapping's axis output on each
 * frame that has movement. The axis codes come from the device's sensor profile, and the output
 * range is symmetric around zero. Frames with no movement return false and clear the active state.
 * release does nothing, since no absolute position is held.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.engine.device.kernel.SensorProfile;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;

public class RelativeAxis extends BaseEngine {

    private static final String TAG = RelativeAxis.class.getSimpleName();

    private int xCode;
    private int yCode;

    public RelativeAxis(boolean invertedX, boolean invertedY, boolean swapAxes, InputSource2 input, InputSource mapping) {
        super(input, mapping);

        this.swapAxes = swapAxes;

        SensorProfile kernelState = ((KernelInputDevice) input).kernelState;
        xCode = kernelState.getAxisX().index;
        yCode = kernelState.getAxisY().index;


        // The range is at least ±1, so a poll interval of 0 or below still gives a non-empty
        // range; an interval of 8 gives ±8.
        int r = Math.max(1, kernelState.getPollInterval());

        mapping.setUpAxes(-r, r, invertedX, -r, r, invertedY, true, false);
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void release() {
    }

    @Override
    public boolean update() {
        int x = context.getX();
        int y = context.getY();
        boolean result = (x != 0 || y != 0);
        if (result) {
            if (swapAxes) {
                int o = x;
                x = y;
                y = o;
            }

            mapping.fireAxis(xCode, x, yCode, y, 'S');
            active = true;
        } else {
            resetActive();
        }
        return result;
    }
}
