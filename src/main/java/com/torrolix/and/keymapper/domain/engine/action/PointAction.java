package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * Base of the actions that put touches on the output device. handle is the tracking id of the
 * last touch started and pointerId the slot the output device returned for it (-1 while no touch
 * is down).
 */
public abstract class PointAction extends BaseEngine {
    int handle;
    int pointerId = -1;

    public PointAction(InputSource2 mapping, InputSource context) {
        super(mapping, context);
    }

    /**
     * Puts the touch at (x, y): a new touch when none is down, else the held one moves there.
     */
    public void moveTo(int x, int y) {
        if (pointerId >= 0) {
            mapping.fireEvent(x, y, pointerId);
        } else {
            handle = mapping.getSize();
            pointerId = mapping.getKeyState(x, y, handle);
        }
    }

    /**
     * Lifts the touch, if one is down.
     */
    @Override
    public void release() {
        if (pointerId >= 0) {
            mapping.setSlot(pointerId);
            pointerId = -1;
        }
    }

    /**
     * True while a touch is down.
     */
    @Override
    public boolean isSticky() {
        return pointerId >= 0;
    }
}
