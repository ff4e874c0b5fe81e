/*
 * Inert base for input sources with nothing behind them: every query here answers zero, false,
 * null or ClickMode.NONE, and every event or setter does nothing. All of these methods are final,
 * so a subclass supplies only what stays abstract. That includes getName, which both getLabel and
 * getId return.
 */
package com.torrolix.and.keymapper.domain.input;

public abstract class NullDevice implements InputSource2 {

    @Override
    public final int getSize() {
        return 0;
    }

    @Override
    public final String getLabel() {
        return this.getName();
    }

    @Override
    public final String getId() {
        return this.getName();
    }

    @Override
    public final Axis getAxis(AxisCode pCode) {
        return null;
    }

    /**
     * Returns null rather than an empty array, so BaseDevice.createAxis, which indexes
     * getInputs(), throws NullPointerException for this device. getButtons and getHats likewise
     * return null.
     */
    @Override
    public final AbsAxis2[] getInputs() {
        return null;
    }

    @Override
    public final KeyBinding[] getButtons() {
        return null;
    }

    /**
     * Answers null for any index, including negative or very large ones, since there is no array
     * to go out of bounds.
     */
    @Override
    public final KeyBinding getButtonMap(int i) {
        return null;
    }

    @Override
    public final Axis2[] getHats() {
        return null;
    }

    @Override
    public final Axis2 getAxisState(int slot) {
        return null;
    }

    @Override
    public final void reset() {
    }

    @Override
    public final int getCount() {
        return 0;
    }

    @Override
    public final Profile getIdentity() {
        return null;
    }

    @Override
    public final void fireMotion(int a, int x, int y, int t, char ascii) {
    }

    @Override
    public final void fireKey(int keyCode, int down, char ascii) {
    }

    @Override
    public final void fireKeyChar(int keyCode, int down, char ascii) {
    }

    @Override
    public final void setAxisState(int i, int rel) {
    }

    @Override
    public final void fireAxis(int a, int x, int y, int t, char ascii) {
    }

    /**
     * Returns 0 for any arguments and records nothing, as getKeyState does.
     */
    @Override
    public final int readAxis(int a, int x, int y) {
        return 0;
    }

    @Override
    public final void setMode(int mode) {
    }

    @Override
    public final int getKeyState(int a, int x, int y) {
        return 0;
    }

    @Override
    public final void fireEvent(int a, int x, int y) {
    }

    @Override
    public final void setSlot(int pSlot) {
    }

    @Override
    public final boolean isMouse() {
        return false;
    }

    @Override
    public final boolean isJoystick() {
        return false;
    }

    @Override
    public final boolean isDisabled() {
        return false;
    }

    @Override
    public final boolean isMultiDevice() {
        return false;
    }

    @Override
    public final ClickMode getProfile() {
        return ClickMode.NONE;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final boolean isSynthetic() {
        return false;
    }

    @Override
    public final boolean isGrabbed() {
        return false;
    }

    @Override
    public final boolean isRelative() {
        return false;
    }

    @Override
    public final boolean isRemovable() {
        return false;
    }

    @Override
    public final boolean isKeyboard() {
        return false;
    }

    @Override
    public final boolean isVirtual() {
        return false;
    }

    @Override
    public final boolean isOpen() {
        return false;
    }

    /**
     * isReady and isOpen both answer false here, whereas BaseDevice's isReady follows its active
     * flag.
     */
    @Override
    public final boolean isReady() {
        return false;
    }

    /**
     * Ignores the flag, so isJoystick stays false whatever is set.
     */
    @Override
    public final void setEnabled(boolean enabled) {
    }
}
