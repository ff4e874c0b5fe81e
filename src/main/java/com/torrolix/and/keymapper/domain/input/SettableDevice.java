package com.torrolix.and.keymapper.domain.input;

import android.content.Context;
import android.graphics.Point;

/**
 * Adds screen size, capability flags and axis invert/swap controls to InputSource2. DeviceWrapper
 * forwards these to the device it wraps.
 */
public interface SettableDevice extends InputSource2 {

    int getWidth();

    int getHeight();

    boolean isTypeA();

    boolean isSlotTracked();

    boolean isPressureTracked();

    boolean isToolTracked();

    @Override
    boolean isSynthetic();

    boolean hasKeyboard();

    boolean hasMouse();

    boolean hasTouch();

    void setInvertX(boolean b);

    void setInvertY(boolean b);

    void setSwapScreen(boolean b);

    void setSwapXY(boolean b);

    /**
     * Receives the screen orientation, size and Context together, so geometry can be derived in
     * one place.
     */
    void precalculate(int orientation, Point pScreenSize, Context pContext);

    @Override
    int readAxis(int a, int touching, int multi);

    @Override
    int getKeyState(int a, int x, int keyMap);

    @Override
    void fireEvent(int a, int x, int y);

    @Override
    void setSlot(int pSlot);

    @Override
    void setMode(int pToolCount);
}
