/*
 * Drives up to two touch pointers from a two-axis stick. The X value places one pointer along a
 * line from (startU,startV) to (endU,endV), and the Y value places another along (startX,startY)
 * to (endX,endY). Each update reads both axes, resets them, and then adds, moves or removes each
 * pointer on the mapping according to the touched flags. release removes both pointers, and a
 * pointer id of -1 means no pointer is held.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public class AnalogPointer extends PointAction {
    private static final String TAG = AnalogPointer.class.getSimpleName();
    /**
     * Id returned by mapping.addPointer for the pointer fed by the X axis, or -1 while none is
     * held; pointerY does the same for the Y axis.
     */
    protected int pointerX = -1;
    protected int pointerY = -1;
    // Lookup tables mapping a stick value (offset by 64) to screen coordinates
    private int[] rampX;
    private int[] rampY;
    private int[] rampU;
    private int[] rampV;

    public AnalogPointer(int startX, int startY, int endX, int endY, int startU, int startV, int endU, int endV, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource context) {
        super(mapping, context);
        this.swapAxes = swapAxes;
        rampX = new int[128];
        rampY = new int[128];
        rampU = new int[128];
        rampV = new int[128];
        // With the axes set up as -63..63, index dx + 64 runs 1..127 of the 128-entry tables.
        // Example: startU 100 and endU 228 give rampX[i] = 100 + i, so a centred dx of 0 maps to
        // 164.
        context.setUpAxes(-63, 63, invertX, -63, 63, invertY, true, false);
        for (int i = 0; i < 128; i++) {
            rampX[i] = (int) (startU + (double) (endU - startU) * i / 128.0);
            rampY[i] = (int) (startV + (double) (endV - startV) * i / 128.0);
            rampU[i] = (int) (startX + (double) (endX - startX) * i / 128.0);
            rampV[i] = (int) (startY + (double) (endY - startY) * i / 128.0);
        }
    }

    @Override
    public final boolean isSticky() {
        // The action stays sticky while either pointer is down, even if only one axis is touched.
        return pointerX >= 0 || pointerY >= 0;
    }

    @Override
    public final boolean update() {
        resetActive();
        int dx = context.getX();
        int dy = context.getY();
        context.reset();
        // Bit 1 and bit 2 mark which axis is touched. swapAxes only exchanges which bit gates
        // which pointer; each pointer still takes its position from its own axis value.
        int flags = context.touchedFlag();
        boolean active;
        if (flags != 0) {
            if (swapAxes) {
                if ((flags & 2) > 0) {
                    startX(rampX[dx + 64], rampY[dx + 64]);
                } else {
                    releaseX();
                }
                if ((flags & 1) > 0) {
                    startY(rampU[dy + 64], rampV[dy + 64]);
                } else {
                    releaseY();
                }
            } else {
                if ((flags & 1) > 0) {
                    startX(rampX[dx + 64], rampY[dx + 64]);
                } else {
                    releaseX();
                }
                if ((flags & 2) > 0) {
                    startY(rampU[dy + 64], rampV[dy + 64]);
                } else {
                    releaseY();
                }
            }
            active = true;
        } else {
            // No axis touched, so both pointers are removed and the update reports inactive.
            release();
            active = false;
        }
        return active;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void release() {
        releaseX();
        releaseY();
    }

    private void releaseX() {
        // The -1 guard makes repeated release calls remove each pointer only once.
        if (pointerX >= 0) {
            mapping.removePointer(pointerX);
            pointerX = -1;
        }
    }

    private void releaseY() {
        if (pointerY >= 0) {
            mapping.removePointer(pointerY);
            pointerY = -1;
        }
    }

    @Override
    public final void moveTo(int x, int y) {
    }

    /**
     * Moves the held pointer, or on first touch adds one. handle is set to the mapping's current
     * size just before adding and is shared with startY, so it holds whichever pointer was added
     * last.
     */
    private void startX(int x, int y) {
        if (pointerX >= 0) {
            mapping.movePointer(x, y, pointerX);
        } else {
            handle = mapping.getSize();
            pointerX = mapping.addPointer(x, y, handle);
        }
    }

    private void startY(int x, int y) {
        if (pointerY >= 0) {
            mapping.movePointer(x, y, pointerY);
        } else {
            handle = mapping.getSize();
            pointerY = mapping.addPointer(x, y, handle);
        }
    }
}
