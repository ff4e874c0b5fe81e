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

    // Touch injection under the names the screen calibration uses. A raw touch device speaks the
    // slot protocol (isSynthetic): a touch goes down with getKeyState, which returns its slot, and
    // is lifted with setSlot. Otherwise a touch is one protocol A report (readAxis). The file
    // descriptor is getCount.

    default boolean isRawTouch() { return isSynthetic(); }

    default int readTouch(int x, int y, int extra) { return getKeyState(x, y, extra); }

    default void applyTouch(int slot) { setSlot(slot); }

    default int sendTouch(int x, int y, int id) { return readAxis(x, y, id); }

    default int getFileDescriptor() { return getCount(); }

    // The three flags of the device's known driver profile (hasKeyboard, hasMouse, hasTouch) are
    // its default X invert, Y invert and axis swap, for reading and for injecting alike.

    default boolean isDefaultInvertX() { return hasKeyboard(); }

    default boolean isDefaultInvertY() { return hasMouse(); }

    default boolean isDefaultSwapXY() { return hasTouch(); }

    default boolean isDefaultOutInvertX() { return hasKeyboard(); }

    default boolean isDefaultOutInvertY() { return hasMouse(); }

    default boolean isDefaultOutSwapXY() { return hasTouch(); }
}
