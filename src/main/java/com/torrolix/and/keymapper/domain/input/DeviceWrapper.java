/*
 * Decorator over another input source in which every method forwards to the wrapped device and the
 * wrapper keeps no state of its own. Queries and configuration calls are final and pass straight
 * through. The ten event-injection and touch methods stay open, so a subclass can act before
 * calling super, as VibratingDevice does. The SettableDevice-only calls cast the wrapped device at
 * call time, so wrapping a plain InputSource2 works until one of them is used. SettableDevice's
 * default touch and driver-flag methods are not overridden here, so they resolve through these
 * forwarding methods.
 */
package com.torrolix.and.keymapper.domain.input;

import android.content.Context;
import android.graphics.Point;

public abstract class DeviceWrapper implements SettableDevice {

    /**
     * Assigned once in the constructor and never replaced. A null device makes every call throw
     * NullPointerException.
     */
    InputSource2 device;

    public DeviceWrapper(InputSource2 pDevice) {
        device = pDevice;
    }

    @Override
    public final String getLabel() {
        return device.getLabel();
    }

    @Override
    public final String getName() {
        return device.getName();
    }

    @Override
    public final String getId() {
        return device.getId();
    }

    @Override
    public final Axis getAxis(AxisCode pCode) {
        return device.getAxis(pCode);
    }

    @Override
    public final AbsAxis2[] getInputs() {
        return device.getInputs();
    }

    @Override
    public final KeyBinding[] getButtons() {
        return device.getButtons();
    }

    @Override
    public final KeyBinding getButtonMap(int i) {
        return device.getButtonMap(i);
    }

    @Override
    public final Axis2[] getHats() {
        return device.getHats();
    }

    @Override
    public final Axis2 getAxisState(int slot) {
        return device.getAxisState(slot);
    }

    @Override
    public final int getCount() {
        return device.getCount();
    }

    @Override
    public final Profile getIdentity() {
        return device.getIdentity();
    }

    @Override
    public final int getSize() {
        return device.getSize();
    }

    /**
     * Open for override: a subclass adds its side effect and then calls super to reach the wrapped
     * device.
     */
    @Override
    public void fireMotion(int a, int x, int y, int t, char ascii) {
        device.fireMotion(a, x, y, t, ascii);
    }

    @Override
    public void fireKey(int keyCode, int down, char ascii) {
        device.fireKey(keyCode, down, ascii);
    }

    @Override
    public void fireKeyChar(int keyCode, int down, char ascii) {
        device.fireKeyChar(keyCode, down, ascii);
    }

    @Override
    public void setAxisState(int i, int rel) {
        device.setAxisState(i, rel);
    }

    @Override
    public void fireAxis(int a, int x, int y, int t, char ascii) {
        device.fireAxis(a, x, y, t, ascii);
    }

    @Override
    public void setValues(int button, int value) {
        device.setValues(button, value);
    }

    @Override
    public void setButton(int button, int value) {
        device.setButton(button, value);
    }

    @Override
    public final boolean isJoystick() {
        return device.isJoystick();
    }

    @Override
    public final boolean isMultiDevice() {
        return device.isMultiDevice();
    }

    @Override
    public final boolean isDisabled() {
        return device.isDisabled();
    }

    @Override
    public final ClickMode getProfile() {
        return device.getProfile();
    }

    @Override
    public final boolean isHidden() {
        return device.isHidden();
    }

    @Override
    public final boolean isKeyboard() {
        return device.isKeyboard();
    }

    @Override
    public final boolean isVirtual() {
        return device.isVirtual();
    }

    @Override
    public final boolean isRemovable() {
        return device.isRemovable();
    }

    @Override
    public final boolean isMouse() {
        return device.isMouse();
    }

    @Override
    public final boolean isGrabbed() {
        return device.isGrabbed();
    }

    @Override
    public final boolean isRelative() {
        return device.isRelative();
    }

    @Override
    public final void setEnabled(boolean selectedState) {
        device.setEnabled(selectedState);
    }

    @Override
    public final Point getLastTouch() {
        return device.getLastTouch();
    }

    @Override
    public final Point getLastPosition() {
        return device.getLastPosition();
    }

    @Override
    public final void reset() {
        device.reset();
    }

    @Override
    public final boolean isOpen() {
        return device.isOpen();
    }

    @Override
    public final boolean isReady() {
        return device.isReady();
    }

    @Override
    public final DeviceType getType() {
        return device.getType();
    }

    /**
     * Stores the number only on the wrapped device; the wrapper itself records nothing.
     */
    @Override
    public final void setValue(int slotGlobal) {
        device.setValue(slotGlobal);
    }

    @Override
    public final String getDescription() {
        return device.getDescription();
    }

    @Override
    public final int getSlot() {
        return device.getSlot();
    }

    @Override
    public final String getDeviceName() {
        return device.getDeviceName();
    }

    /**
     * Also reached by SettableDevice's default sendTouch, which passes its arguments unchanged, so
     * a subclass override of readAxis sees those calls too.
     */
    @Override
    public int readAxis(int a, int touching, int multi) {
        return device.readAxis(a, touching, multi);
    }

    @Override
    public final void setMode(int pToolCount) {
        device.setMode(pToolCount);
    }

    /**
     * The default readTouch lands here as well, and the slot the wrapped device returns comes back
     * unchanged.
     */
    @Override
    public int getKeyState(int a, int x, int keyMap) {
        return device.getKeyState(a, x, keyMap);
    }

    @Override
    public void fireEvent(int a, int x, int y) {
        device.fireEvent(a, x, y);
    }

    /**
     * Final, so the default applyTouch, which calls it, reaches the wrapped device without any
     * subclass side effect.
     */
    @Override
    public final void setSlot(int pSlot) {
        device.setSlot(pSlot);
    }

    /**
     * Final, as is getCount, so isRawTouch and getFileDescriptor on a wrapper answer exactly as
     * the wrapped device does.
     */
    @Override
    public final boolean isSynthetic() {
        return device.isSynthetic();
    }

    /**
     * Throws ClassCastException if the wrapped device implements only InputSource2, and the same
     * holds for every cast method below.
     */
    @Override
    public final boolean isTypeA() {
        return ((SettableDevice) device).isTypeA();
    }

    @Override
    public final int getWidth() {
        return ((SettableDevice) device).getWidth();
    }

    @Override
    public final int getHeight() {
        return ((SettableDevice) device).getHeight();
    }

    @Override
    public final boolean isSlotTracked() {
        return ((SettableDevice) device).isSlotTracked();
    }

    @Override
    public final boolean isPressureTracked() {
        return ((SettableDevice) device).isPressureTracked();
    }

    @Override
    public final boolean isToolTracked() {
        return ((SettableDevice) device).isToolTracked();
    }

    /**
     * The wrapper's default isDefaultInvertX and isDefaultOutInvertX resolve to this forwarded
     * answer. hasMouse and hasTouch feed the Y-invert and swap defaults the same way.
     */
    @Override
    public final boolean hasKeyboard() {
        return ((SettableDevice) device).hasKeyboard();
    }

    @Override
    public final boolean hasMouse() {
        return ((SettableDevice) device).hasMouse();
    }

    @Override
    public final boolean hasTouch() {
        return ((SettableDevice) device).hasTouch();
    }

    /**
     * Only the wrapped device keeps the invert and swap settings.
     */
    @Override
    public final void setInvertX(boolean b) {
        ((SettableDevice) device).setInvertX(b);
    }

    @Override
    public final void setInvertY(boolean b) {
        ((SettableDevice) device).setInvertY(b);
    }

    @Override
    public final void setSwapScreen(boolean b) {
        ((SettableDevice) device).setSwapScreen(b);
    }

    @Override
    public final void setSwapXY(boolean b) {
        ((SettableDevice) device).setSwapXY(b);
    }

    /**
     * Passes orientation, screen size and Context through untouched, so any precomputation happens
     * in the wrapped device.
     */
    @Override
    public final void precalculate(int orientation, Point pScreenSize, Context pContext) {
        ((SettableDevice) device).precalculate(orientation, pScreenSize, pContext);
    }
}
