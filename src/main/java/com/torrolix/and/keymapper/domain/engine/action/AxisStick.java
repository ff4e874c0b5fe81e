/*
 * Maps a kernel input device's absolute X/Y axes onto the mapping's motion output. The constructor
 * reads each axis range, keeps its midpoint and axis code, and sets up the mapping's axes. update
 * then forwards the current absolute position on every touched frame, and release sends both
 * midpoints when the touch ends. The wasActive flag makes that release fire only on the one frame
 * where touch turns off.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.engine.device.kernel.SensorProfile;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;

public class AxisStick extends BaseEngine {
    private static final String TAG = AxisStick.class.getSimpleName();
    private int centerX;
    private int centerY;
    private boolean wasActive;
    private int xIndex;
    private int yIndex;

    private char mode;

    public AxisStick(boolean invertedX, boolean invertedY, boolean swapAxes, InputSource2 input, InputSource mapping) {
        super(input, mapping);

        this.swapAxes = swapAxes;
        mode = 'S';

        SensorProfile profileX = ((KernelInputDevice) input).kernelState;
        Axis axisX = input.getAxis(AxisCode.X);
        int minHX = axisX.getMin();
        int maxHX = axisX.getMax();
        // The midpoint serves as the rest position; for a range of 0 to 255 it is 127 after
        // integer division.
        centerX = (minHX + maxHX) / 2;

        SensorProfile profileY = ((KernelInputDevice) input).kernelState;
        Axis axisY = input.getAxis(AxisCode.Y);
        int minHY = axisY.getMin();
        int maxHY = axisY.getMax();

        centerY = (minHY + maxHY) / 2;
        // The Y inversion flag is passed negated, while the X flag is passed as given.
        mapping.setUpAxes(minHX, maxHX, invertedX, minHY, maxHY, !invertedY, true, false);
        xIndex = axisX.code;
        yIndex = axisY.code;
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
        mapping.fireMotion(xIndex, centerX, yIndex, centerY, mode);
    }

    @Override
    public boolean update() {
        boolean newActive = context.isTouched();

        // Idle frames are skipped; entering when either flag is set lets the frame where touch
        // turns off reach release.
        if (newActive || wasActive) {
            wasActive = newActive;

            if (newActive) {
                int x = context.getAbsX();
                int y = context.getAbsY();
                if (swapAxes) {
                    int i = x;
                    x = y;
                    y = i;
                }
                mapping.fireMotion(xIndex, x, yIndex, y, mode);
            } else {
                release();
            }
        }
        return newActive;
    }

}
