package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.DeviceWrapper;
import com.torrolix.and.keymapper.domain.input.InputSource2;

/**
 * A touch output device whose key presses become a touch at (x, y): a key going down puts the
 * touch down there and a key going up lifts it. The key actions, the autofire ones with their
 * usage limit among them, thereby tap at a control's point.
 */
public final class TouchKeyDevice extends DeviceWrapper {
    private final int x;
    private final int y;
    /**
     * Slot of the touch that is down, -1 while none is.
     */
    private int pointerId = -1;

    public TouchKeyDevice(int x, int y, InputSource2 device) {
        super(device);
        this.x = x;
        this.y = y;
    }

    @Override
    public final void fireKeyChar(int keyCode, int down, char tag) {
        if (down > 0 && pointerId < 0) {
            pointerId = getKeyState(x, y, getSize());
        } else if (down <= 0 && pointerId >= 0) {
            setSlot(pointerId);
            pointerId = -1;
        }
    }
}
