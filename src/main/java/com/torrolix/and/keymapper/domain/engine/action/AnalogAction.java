/*
 * Drives two output motion axes from a touch source's absolute position. The constructor looks up
 * each requested axis in the mapping, falling back to the default X or Y axis, keeps each axis's
 * midpoint, and hands the ranges and inversion flags to the input. While touched, update forwards
 * the absolute X and Y through mapping.fireMotion. On the first update after the touch ends it
 * sends the midpoints once and clears the active state, and later idle updates fire nothing.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

public class AnalogAction extends BaseEngine {
    private static final String TAG = AnalogAction.class.getSimpleName();
    private int centerX;
    private int centerY;
    private char keyCode = 0;
    private int codeX;
    private int codeY;
    /**
     * True when the previous update saw a touch, which lets the release path run exactly once
     * after lift.
     */
    private boolean wasActive;

    public AnalogAction(AxisCode x, AxisCode y, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource dpad, char keyCode) {
        super(mapping, dpad);
        this.swapAxes = swapAxes;
        this.keyCode = keyCode;
        Axis axisX = mapping.getAxis(x);
        if (axisX == null) {
            axisX = mapping.getAxis(AxisCode.DEFAULT_X);
        }

        int minX = axisX.getMin();
        int maxX = axisX.getMax();
        // Integer midpoint: for example min 0 and max 255 give 127.
        this.centerX = (minX + maxX) / 2;

        Axis axisY = mapping.getAxis(y);
        if (axisY == null) {
            axisY = mapping.getAxis(AxisCode.DEFAULT_Y);
        }

        int minY = axisY.getMin();
        int maxY = axisY.getMax();
        this.centerY = (minY + maxY) / 2;

        dpad.setUpAxes(minX, maxX, invertX, minY, maxY, invertY, true, false);

        // The codes come from the requested axes even when the range came from a default axis.
        this.codeX = x.code;
        this.codeY = y.code;
    }

    public final void onEnter() {
    }

    public boolean update() {
        boolean result = context.isTouched();

        if (!(result) && !(wasActive)) {
            return false;
        }
        wasActive = result;

        if (result) {
            int firstAxis = context.getAbsX();
            int secondAxis = context.getAbsY();

            if (swapAxes) {
                int aux = firstAxis;
                firstAxis = secondAxis;
                secondAxis = aux;
            }

            mapping.fireMotion(codeX, firstAxis, codeY, secondAxis, keyCode);
        } else {
            release();
            resetActive();
        }
        return result;
    }

    public final boolean isSticky() {
        return false;
    }

    public final String describe(KeyMapperComponent mousePointer) {
        return "AN " + super.describe(mousePointer);
    }

    public final void release() {
        mapping.fireMotion(codeX, centerX, codeY, centerY, keyCode);
    }
}
