/*
 * Partial InputSource2 base for concrete devices that keeps fixed-size tables indexed by enum
 * code, one each for absolute inputs, key bindings and relative axes. The static createAxis and
 * the add helpers fill these tables, and the getters return the same entries or the arrays
 * themselves. Two public flags and an instance number back the readiness, joystick, slot and
 * description answers, and setEnabled and setValue write them. getSize and the event-injection and
 * setter methods throw RuntimeException unless a subclass overrides them.
 */
package com.torrolix.and.keymapper.domain.input;

import android.graphics.Point;

public abstract class BaseDevice implements InputSource2 {

    private static final String TAG = BaseDevice.class.getSimpleName();
    public boolean active;
    public boolean selected;
    /**
     * Stays -1 until setValue stores a number. getDescription joins it with type, so a GAMEPAD
     * device gives "GAMEPAD_2." after setValue(2) and "GAMEPAD_-1." before it.
     */
    int instanceId = -1;
    /**
     * Evaluated per instance with the runtime class, so each subclass reports its own simple name
     * through getLabel.
     */
    protected String name = getClass().getSimpleName();
    protected int index;
    /**
     * getLastTouch returns position and getLastPosition returns delta as these same Point objects,
     * so callers see later writes, and any writes a caller makes change the device's state.
     */
    protected Point position = new Point();
    protected Point delta = new Point();
    /**
     * Not assigned in this class. addBinding dereferences it, so a null profile there throws
     * NullPointerException.
     */
    protected Profile profile;

    /**
     * The array sizes bound the codes. An AxisCode above 127, a KeyCode above 511 or a RelAxis
     * above 15 throws ArrayIndexOutOfBoundsException when stored or read.
     */
    public AbsAxis2[] buttons = new AbsAxis2[128];
    public KeyBinding[] keys = new KeyBinding[512];
    public Axis2[] axes = new Axis2[16];
    public DeviceType type;

    public BaseDevice() {
        super();
    }

    /**
     * The no-arg constructor leaves type null, and getDescription then prints it as "null".
     */
    public BaseDevice(DeviceType pType) {
        this();
        type = pType;
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public final String getDescription() {
        return type + "_" + instanceId + ".";
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int getSize() {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public final Point getLastTouch() {
        return position;
    }

    @Override
    public final Point getLastPosition() {
        return delta;
    }

    /**
     * Returns getId, which this class leaves to subclasses, so the device name and the id are the
     * same string.
     */
    @Override
    public String getDeviceName() {
        return this.getId();
    }

    /**
     * Reads the slot that createAxis filled for that code and casts it. An empty slot returns
     * null, and a stored AbsAxis2 that is not an Axis throws ClassCastException.
     */
    @Override
    public Axis getAxis(AxisCode pCode) {
        return (Axis) (buttons[pCode.code]);
    }

    @Override
    public AbsAxis2[] getInputs() {
        return buttons;
    }

    @Override
    public KeyBinding getButtonMap(int i) {
        return keys[i];
    }

    @Override
    public KeyBinding[] getButtons() {
        return keys;
    }

    @Override
    public Axis2 getAxisState(int slot) {
        return axes[slot];
    }

    @Override
    public Axis2[] getHats() {
        return axes;
    }

    /**
     * Reports -1, whereas NullDevice reports 0.
     */
    @Override
    public int getCount() {
        return -1;
    }

    @Override
    public Profile getIdentity() {
        return profile;
    }

    @Override
    public final DeviceType getType() {
        return type;
    }

    @Override
    public final int getSlot() {
        return instanceId;
    }

    @Override
    public void fireMotion(int a, int x, int y, int t, char ascii) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void fireKey(int keyCode, int down, char ascii) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void setValues(int button, int value) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void setButton(int button, int value) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void fireKeyChar(int keyCode, int down, char ascii) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void setAxisState(int i, int rel) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void fireAxis(int a, int x, int y, int t, char ascii) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public int readAxis(int a, int x, int y) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void setMode(int mode) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public int getKeyState(int a, int x, int y) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void fireEvent(int a, int x, int y) {
        throw new RuntimeException("Implementa esto");
    }

    @Override
    public void setSlot(int pSlot) {
        throw new RuntimeException("Implementa esto");
    }

    /**
     * Does nothing here, and neither does onTick below.
     */
    @Override
    public void reset() {
    }

    @Override
    public final boolean isReady() {
        return active;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean isKeyboard() {
        return false;
    }

    @Override
    public boolean isMouse() {
        return false;
    }

    /**
     * Answers with the selected flag that setEnabled writes, not with type.
     */
    @Override
    public final boolean isJoystick() {
        return selected;
    }

    @Override
    public boolean isMultiDevice() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public ClickMode getProfile() {
        return ClickMode.NONE;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isSynthetic() {
        return false;
    }

    @Override
    public boolean isGrabbed() {
        return false;
    }

    @Override
    public boolean isRelative() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public final void setEnabled(boolean selectedState) {
        selected = selectedState;
    }

    @Override
    public final void setValue(int slotGlobal) {
        instanceId = slotGlobal;
    }

    public void onTick(int tick) {
    }

    /**
     * Passes code, adjX, adjY, 0, maxX, 0, minX to the Axis constructor and forces symmetric on.
     * It then stores the axis in device.getInputs() at aac.code, replacing any earlier entry, so
     * getAxis(aac) on a BaseDevice returns this instance. A device whose getInputs returns null,
     * such as NullDevice, makes this throw NullPointerException.
     */
    public static Axis createAxis(InputSource2 device, AxisCode aac, int adjX, int adjY, int maxX, int minX) {
        Axis absAxis = new Axis(aac.code, adjX, adjY, 0, maxX, 0, minX);
        absAxis.symmetric = true;
        device.getInputs()[aac.code] = absAxis;
        return absAxis;
    }

    /**
     * Works like the overload above, except that symmetric comes from centered instead of being
     * forced true.
     */
    public static Axis createAxis(InputSource2 device, AxisCode aac, int adjX, int adjY, int maxX, int minX, boolean centered) {
        Axis absAxis = new Axis(aac.code, adjX, adjY, 0, maxX, 0, minX);
        absAxis.symmetric = centered;
        device.getInputs()[aac.code] = absAxis;
        return absAxis;
    }

    /**
     * Marks the binding non-editable, appends it to the profile's lazily created list and
     * registers it in keys at pCode.code, where getButtonMap(code) finds it. Adding the same code
     * twice leaves both bindings in the profile but only the later one in keys.
     */
    public final KeyBinding addBinding(KeyCode pCode) {
        KeyBinding keyBinding = new KeyBinding(pCode);

        keyBinding.editable = false;
        profile.getBindings().add(keyBinding);

        keys[pCode.code] = keyBinding;

        return keyBinding;
    }

    /**
     * Skips null entries, so a sparse KeyCode array can be passed directly.
     */
    public final void addBindings(KeyCode[] pCodes) {
        for (KeyCode code : pCodes) {
            if (code != null) {
                addBinding(code);
            }
        }
    }

    /**
     * Registers a fresh Axis2 at pCode.code, overwriting any earlier one, for getAxisState and
     * getHats to return. Unlike a key binding, it is not added to the profile.
     */
    public final Axis2 addAxis(RelAxis pCode) {
        Axis2 axis = new Axis2(pCode);
        axes[pCode.code] = axis;
        return axis;
    }
}
