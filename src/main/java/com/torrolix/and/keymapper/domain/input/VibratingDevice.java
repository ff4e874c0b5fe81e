/*
 * Wraps an input source and pulses the Vibrator before forwarding each injected event or touch
 * call. Key, value, button and axis calls always buzz for 10 ms, and a key character buzzes only
 * on press. Motion and touch calls buzz only when their tracked pair differs from the last one.
 * All four change-checked methods share lastX and lastY, so a pair stored by one method affects
 * whether another buzzes.
 */
package com.torrolix.and.keymapper.domain.input;

import android.os.Vibrator;

public final class VibratingDevice extends DeviceWrapper {

    private Vibrator vibrator;
    private int lastX;
    private int lastY;

    public VibratingDevice(Vibrator pVibrator, InputSource2 pDevice) {
        super(pDevice);
        vibrator = pVibrator;
    }

    @Override
    public final void fireMotion(int a, int x, int y, int t, char ascii) {
        // Compares x and t with the stored pair, so a change only in y forwards without a buzz.
        // fireMotion(0, 5, 9, 7, c) called twice buzzes once, and a pair of 0, 0 matches the
        // starting values and does not buzz.
        if ((lastX != x) || (lastY != t)) {
            vibrator.vibrate(10);
            lastX = x;
            lastY = t;

        }
        super.fireMotion(a, x, y, t, ascii);
    }

    @Override
    public final void fireKey(int keyCode, int down, char ascii) {
        vibrator.vibrate(10);
        super.fireKey(keyCode, down, ascii);
    }

    @Override
    public final void setValues(int button, int value) {
        vibrator.vibrate(10);
        super.setValues(button, value);
    }

    @Override
    public final void setButton(int button, int value) {
        vibrator.vibrate(10);
        super.setButton(button, value);
    }

    @Override
    public final void fireKeyChar(int keyCode, int down, char ascii) {
        // A down value of 0 or less forwards silently; a press gets the longer 25 ms pulse.
        if (down > 0) {
            vibrator.vibrate(25);
        }
        super.fireKeyChar(keyCode, down, ascii);
    }

    @Override
    public final void setAxisState(int i, int rel) {
        vibrator.vibrate(10);
        super.setAxisState(i, rel);
    }

    @Override
    public final void fireAxis(int a, int x, int y, int t, char ascii) {
        vibrator.vibrate(10);

        super.fireAxis(a, x, y, t, ascii);
    }

    @Override
    public final int readAxis(int a, int x, int y) {
        // Tracks a and x, the first two arguments, with a 25 ms pulse. getKeyState and fireEvent
        // repeat this check on the same fields.
        if ((lastX != a) || (lastY != x)) {
            vibrator.vibrate(25);
            lastX = a;
            lastY = x;
        }
        return super.readAxis(a, x, y);
    }

    @Override
    public final int getKeyState(int a, int x, int y) {
        if ((lastX != a) || (lastY != x)) {
            vibrator.vibrate(25);
            lastX = a;
            lastY = x;
        }

        return super.getKeyState(a, x, y);
    }

    @Override
    public final void fireEvent(int a, int x, int y) {
        if ((lastX != a) || (lastY != x)) {
            vibrator.vibrate(25);
            lastX = a;
            lastY = x;
        }

        super.fireEvent(a, x, y);
    }
}
