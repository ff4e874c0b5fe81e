package com.torrolix.and.keymapper.domain.input;

import android.content.Context;
import android.graphics.Point;
import android.view.InputDevice;

import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.engine.device.kernel.SensorProfile;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.List;
import java.util.Locale;

/**
 * Device backed by a kernel input handle. Every report goes to InputDeviceNativeDelegate with
 * this.handle, so the handle must be valid before any fire or report method is used.
 */
public class KernelInputDevice extends BaseDevice implements SettableDevice {

    private static final String TAG = KernelInputDevice.class.getSimpleName();

    private int activeTouches;
    public SensorProfile kernelState;
    protected boolean baseInX;

    protected boolean baseInY;
    protected boolean baseSwapXY;
    protected boolean swapXY;
    public int bus;
    public boolean enabled = true;
    public boolean touchInput; // Is mouse
    public int handle = -1;

    protected int height;
    private boolean slotTracked;
    private boolean pressureTracked;
    private boolean toolTracked;
    public InputDevice inputDevice;
    protected boolean inX;

    protected boolean inY;
    private int displayDensity = 2;
    private int[] xLookup;
    private int[] yLookup;

    public int product;
    public String namePrefix;
    public String nameSuffix;
    public int idCounter = 1000;
    private boolean invertX = false;
    private boolean invertY = false;
    private boolean swapXYFlag = false;
    private boolean swapScreen = false;
    private int maxDim;
    private int minDim;
    public String uniqueId;
    public int vendor;
    public int version;
    public String path;
    public ClickMode mode;
    public DeviceType2 touchType;
    public boolean autoRepeat;
    public boolean multiTouch;
    public List<Boolean> slotUsed;
    public Point[] points;
    public int[] slotIds;
    public boolean inMultiTouch;
    public int pendingCount;
    private int orientation;
    public boolean open;
    public String sanitizedName;
    public boolean valid;
    public boolean pointer;
    protected int width;

    /**
     * Width and height start at -1, meaning unset. precalculate builds no lookup tables until both
     * are set to a value of 0 or more.
     */
    public KernelInputDevice(InputDevice inputDevice, int handle, String name, int index, String path) {
        super();
        this.valid = true;
        this.pointer = false;
        this.mode = ClickMode.STANDARD;
        this.autoRepeat = true;
        this.width = -1;
        this.height = -1;
        this.uniqueId = null;
        this.inputDevice = inputDevice;
        this.handle = handle;
        this.index = index;
        this.sanitizedName = sanitizeName(name);
        this.name = buildCode(name, index);
        this.path = path;
    }

    /**
     * Returns true when the device has no key table, and null entries in the argument are skipped.
     * It returns false as soon as a requested key has no binding or a disabled one.
     */
    public final boolean allKeysPressed(KeyCode... keys) {
        if (this.keys != null) {
            for (KeyCode key : keys) {
                if (key != null && (this.keys[key.code] == null || this.keys[key.code].editable)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Mirror of allKeysPressed: returns false as soon as a requested key has an enabled binding. A
     * missing key table counts as all released.
     */
    public final boolean allKeysReleased(KeyCode... keys) {
        if (this.keys != null) {
            for (KeyCode key : keys) {
                if (key != null && this.keys[key.code] != null && !this.keys[key.code].editable) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public final Axis getAxis(AxisCode axisCode) {
        return (Axis) buttons[axisCode.code];
    }

    @Override
    public final KeyBinding getButtonMap(int i) {
        return this.keys[i];
    }

    @Override
    public final KeyBinding[] getButtons() {
        return this.keys;
    }

    @Override
    public final Axis2 getAxisState(int i) {
        return this.axes[i];
    }

    @Override
    public final Axis2[] getHats() {
        return this.axes;
    }

    @Override
    public final int getCount() {
        return this.handle;
    }

    @Override
    public final Profile getIdentity() {
        return this.profile;
    }

    @Override
    public final String getDeviceName() {
        // The uniqueId is appended after a colon, so two devices with the same reported name still
        // get distinct strings.
        return this.inputDevice == null ? this.sanitizedName : this.inputDevice.getName() + (this.uniqueId != null ? ":" + this.uniqueId : "");
    }

    @Override
    public final String getId() {
        return this.inputDevice == null ? this.sanitizedName : this.inputDevice.getName();
    }

    @Override
    public final AbsAxis2[] getInputs() {
        return this.buttons;
    }

    @Override
    public final String getLabel() {
        return this.name;
    }

    @Override
    public final String getName() {
        // The device's own name, which callers match (torrolix_kb, ...); namePrefix is never set.
        return getId();
    }

    @Override
    public final ClickMode getProfile() {
        return this.mode;
    }

    /**
     * Returns the current counter and then advances it. The first id is 1000.
     */
    @Override
    public final int getSize() {
        int t = this.idCounter;
        this.idCounter++;
        return t;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    /**
     * With swapXY the device X is taken from the screen Y, because the axes were exchanged in
     * precalculate. An index past either end clamps to the first or last table entry instead of
     * failing. xLookup must already have been built by precalculate.
     */
    private int mapX(int x, int y) {
        int i;
        int lx;
        if (this.swapXY) {
            try {
                lx = this.xLookup[y];
            } catch (ArrayIndexOutOfBoundsException ex) {
                if (y >= this.xLookup.length) {
                    lx = this.xLookup[this.xLookup.length - 1];
                } else {
                    lx = this.xLookup[0];
                }
            }
            i = lx;
        } else {
            try {
                lx = this.xLookup[x];
            } catch (ArrayIndexOutOfBoundsException ex2) {
                if (x >= this.xLookup.length) {
                    lx = this.xLookup[this.xLookup.length - 1];
                } else {
                    lx = this.xLookup[0];
                }
            }
            i = lx;
        }
        return i;
    }

    /**
     * Same clamping as mapX. With swapXY the device Y is read from the screen X.
     */
    private int mapY(int x, int y) {
        int i;
        int ly;
        if (this.swapXY) {
            try {
                ly = this.yLookup[x];
            } catch (ArrayIndexOutOfBoundsException ex) {
                if (x >= this.yLookup.length) {
                    ly = this.yLookup[this.yLookup.length - 1];
                } else {
                    ly = this.yLookup[0];
                }
            }
            i = ly;
        } else {
            try {
                ly = this.yLookup[y];
            } catch (ArrayIndexOutOfBoundsException ex2) {
                if (y >= this.yLookup.length) {
                    ly = this.yLookup[this.yLookup.length - 1];
                } else {
                    ly = this.yLookup[0];
                }
            }
            i = ly;
        }
        return i;
    }

    @Override
    public final void fireMotion(int type, int code, int value, int timeout, char keycode) {
        InputDeviceNativeDelegate.inputReportAxes(this.handle, type, code, value, timeout);
    }

    @Override
    public final void fireKey(int type, int code, char keycode) {
        InputDeviceNativeDelegate.inputReportAxis(this.handle, type, code);
    }

    /**
     * X is clamped to [0, maxDim] and Y to [0, minDim], so the position is always kept in
     * landscape terms. For example, width 1080 and height 1920 give an X limit of 1920 and a Y
     * limit of 1080.
     */
    @Override
    public final void setValues(int dx, int dy) {
        int x = this.position.x + dx;
        int y = this.position.y + dy;
        this.position.set(Math.max(0, Math.min(x, this.maxDim)), Math.max(0, Math.min(y, this.minDim)));
    }

    /**
     * Same landscape clamping as setValues, applied to delta instead of position.
     */
    @Override
    public final void setButton(int dx, int dy) {
        this.delta.set(Math.max(0, Math.min(this.delta.x + dx, this.maxDim)), Math.max(0, Math.min(this.delta.y + dy, this.minDim)));
    }

    /**
     * The code is stored in the binding before the report, so state reads see the new value.
     * keys[evtype] must not be null.
     */
    @Override
    public final void fireKeyChar(int evtype, int code, char keycode) {
        KeyBinding keyBinding = this.keys[evtype];
        keyBinding.value = code;
        InputDeviceNativeDelegate.inputReportKey(this.handle, evtype, code);
    }

    @Override
    public final void setAxisState(int axisIndex, int value) {
        InputDeviceNativeDelegate.inputReportMouseMove(this.handle, axisIndex, value);
    }

    @Override
    public final void fireAxis(int type, int code, int value, int timeout, char keycode) {
        InputDeviceNativeDelegate.inputReportRels(this.handle, type, code, value, timeout);
    }

    /**
     * A negative id claims a fresh slot. The returned id is the one used in the report, so callers
     * can reuse it for later moves.
     */
    @Override
    public final int readAxis(int x, int y, int id) {
        int evId = id >= 0 ? id : claimSlot();
        int px = mapX(x, y);
        int py = mapY(x, y);
        InputDeviceNativeDelegate.inputReportTouchProtocolTypeA(this.handle, px, py, evId);
        return evId;
    }

    @Override
    public final void setMode(int slot) {
        releaseSlot(slot);
    }

    /**
     * id and x are the screen coordinates here, and y goes to the native call as an extra value.
     * The last argument is 1 only for the first finger down, because the count is raised after the
     * report.
     */
    @Override
    public final int getKeyState(int id, int x, int y) {
        int slot = claimSlot();
        int px = mapX(id, x);
        int py = mapY(id, x);
        InputDeviceNativeDelegate.inputReportTouchProtocolTypeBDown(this.handle, px, py, slot, y, this.activeTouches == 0 ? 1 : 0);
        this.activeTouches += 1;
        return slot;
    }

    /**
     * y and type are the screen X and Y. code is the slot returned when the touch went down.
     */
    @Override
    public final void fireEvent(int y, int type, int code) {
        int px = mapX(y, type);
        int py = mapY(y, type);
        InputDeviceNativeDelegate.inputReportTouchProtocolTypeBMove(this.handle, px, py, code);
    }

    /**
     * The count is lowered (never below 0) before the report, so the last-finger flag is 1 exactly
     * when the final touch lifts. The slot is freed only after the release is reported.
     */
    @Override
    public final void setSlot(int code) {
        this.activeTouches = Math.max(0, this.activeTouches - 1);
        InputDeviceNativeDelegate.inputReportTouchProtocolTypeBRelease(this.handle, code, this.activeTouches == 0 ? 1 : 0);
        releaseSlot(code);
    }

    /**
     * Releases all 32 slots whether or not they are in use, so slotUsed must hold at least 32
     * entries. The count is forced to 0 afterwards.
     */
    @Override
    public final void reset() {
        for (int i = 0; i < 32; i++) {
            setSlot(i);
        }
        this.activeTouches = 0;
    }

    @Override
    public final boolean isMouse() {
        return this.touchInput;
    }

    @Override
    public final boolean isMultiDevice() {
        return this.autoRepeat;
    }

    @Override
    public final boolean isDisabled() {
        return this.pointer;
    }

    @Override
    public final boolean isHidden() {
        return this.valid;
    }

    public final boolean isKeyReleased(KeyCode keyCode) {
        return !this.keys[keyCode.code].editable;
    }

    @Override
    public final boolean isTypeA() {
        return DeviceType2.TYPE_A == this.touchType;
    }

    @Override
    public final boolean isSynthetic() {
        return DeviceType2.TYPE_B == this.touchType;
    }

    @Override
    public final boolean isGrabbed() {
        return this.touchType != null;
    }

    @Override
    public final boolean isSlotTracked() {
        return this.slotTracked;
    }

    @Override
    public final boolean isPressureTracked() {
        return this.pressureTracked;
    }

    @Override
    public final boolean isToolTracked() {
        return this.toolTracked;
    }

    @Override
    public final boolean isRelative() {
        // Requires a touch type, plus either the selected flag or an enabled VOLUME_DOWN binding.
        return isGrabbed() && (this.selected || isKeyReleased(KeyCode.VOLUME_DOWN));
    }

    @Override
    public final boolean hasKeyboard() {
        return this.profile.enabled;
    }

    @Override
    public final boolean hasMouse() {
        return this.profile.changed;
    }

    @Override
    public final boolean hasTouch() {
        return this.profile.dirty;
    }

    @Override
    public final boolean isRemovable() {
        return false;
    }

    @Override
    public final boolean isKeyboard() {
        return hasRelAxis(RelAxis.REL_X) && hasRelAxis(RelAxis.REL_Y) && isKeyReleased(KeyCode.BTN_MOUSE) && !hasAbsAxis(AxisCode.PRIMARY) && !isKeyReleased(KeyCode.Q);
    }

    private boolean hasRelAxis(RelAxis relAxis) {
        return this.axes != null && this.axes[relAxis.code] != null;
    }

    public final boolean hasAbsAxis(AxisCode axisCode) {
        return this.buttons != null && this.buttons[axisCode.code] != null;
    }

    @Override
    public final boolean isVirtual() {
        return this.multiTouch;
    }

    /**
     * Example: "My Pad" with index 2 gives "my_pad_2.".
     */
    public static String buildCode(String name, int index) {
        return sanitizeName(name) + "_" + index + ".";
    }

    /**
     * Every single whitespace character becomes one underscore. Locale.US keeps lowercasing
     * independent of the device locale.
     */
    private static String sanitizeName(String name) {
        return name.replaceAll("\\s", "_").toLowerCase(Locale.US);
    }

    /**
     * In slotUsed, true means free. The first free slot is marked taken and returned. When none is
     * free, the last index is returned and may be shared; with an empty list the result is -1.
     */
    private int claimSlot() {
        for (int i = 0; i < this.slotUsed.size(); i++) {
            if (this.slotUsed.get(i).booleanValue()) {
                this.slotUsed.set(i, false);
                return i;
            }
        }
        return this.slotUsed.size() - 1;
    }

    /**
     * Negative slots are ignored, so a -1 from claimSlot or from a caller is harmless.
     */
    private void releaseSlot(int i) {
        if (i >= 0) {
            this.slotUsed.set(i, true);
        }
    }

    public final void setInfo(Profile profile) {
        this.profile = profile;
    }

    /**
     * Acts only for type A touch. pendingClicks 2 counts ticks while multi-touch is active.
     * pendingClicks 0 clears points from pendingCount (or from 0) up to the first already cleared
     * point or index 10, using -1000 as the empty marker. points must hold at least 10 entries.
     */
    @Override
    public final void onTick(int pendingClicks) {
        int i;
        if (isTypeA()) {
            if (pendingClicks == 2) {
                if (this.inMultiTouch) {
                    this.pendingCount += 1;
                }
            } else {
                if (pendingClicks == 0) {
                    if (this.inMultiTouch) {
                        i = this.pendingCount;
                    } else {
                        i = 0;
                    }
                    while (i < 10) {
                        Point temp = this.points[i];
                        if (temp.x == -1000) {
                            break;
                        }
                        temp.x = -1000;
                        temp.y = -1000;
                        this.slotIds[i] = -1;
                        i++;
                    }
                    this.pendingCount = 0;
                    this.inMultiTouch = false;
                }
            }
        }
    }

    /**
     * Both extremes are recomputed from width and height. Until setHeight is also called, height
     * is still -1, so minDim is -1.
     */
    public final void setWidth(int width) {
        this.width = width;
        this.maxDim = Math.max(this.width, this.height);
        this.minDim = Math.min(this.width, this.height);
    }

    public final void setHeight(int height) {
        this.height = height;
        this.maxDim = Math.max(this.width, this.height);
        this.minDim = Math.min(this.width, this.height);
    }

    @Override
    public final void setInvertX(boolean invertX) {
        this.invertX = invertX;
    }

    @Override
    public final void setInvertY(boolean invertY) {
        this.invertY = invertY;
    }

    @Override
    public final void setSwapScreen(boolean inSwapXY) {
        this.swapScreen = inSwapXY;
    }

    @Override
    public final void setSwapXY(boolean inSwapXY) {
        this.swapXYFlag = inSwapXY;
    }

    /**
     * Builds the tables that turn a screen pixel into a device coordinate. Orientation 0 is
     * resolved from the screen shape: wider than tall gives 2, otherwise 1. Orientation 2 uses the
     * device axes as they are. Any other value inverts X and swaps the axes, and the user flags
     * then toggle each base setting.
     */
    @Override
    public final void precalculate(int orientation, Point screenSize, Context context) {
        double d;
        this.displayDensity = UiUtil.getOrientation(context, true);
        // When the size is unset or the screen size is zero, the tables built earlier are left as
        // they were.
        if (this.width >= 0 && this.height >= 0 && screenSize.x != 0 && screenSize.y != 0) {
            double scX;
            double scY;
            if (orientation == 0) {
                if (screenSize.x > screenSize.y) {
                    orientation = 2;
                } else {
                    orientation = 1;
                }
            }

            this.orientation = orientation;
            double screenWidth = (double) this.width;
            double screenHeight = (double) this.height;
            // Each table has about one entry per screen pixel. For example, width 4096 and a
            // screen width of 1080 give scX of about 0.2637 and 1080 entries; entry 540 maps to
            // 2048. Inverted, entry 0 maps to 4096.
            scX = ((double) screenSize.x) / screenWidth;
            scY = ((double) screenSize.y) / screenHeight;
            // With swapScreen the scales use the opposite screen sides, so table lengths follow
            // screenSize.y for X and screenSize.x for Y.
            if (this.swapScreen) {
                scX = ((double) screenSize.y) / screenWidth;
                scY = ((double) screenSize.x) / screenHeight;
            }
            if (this.orientation == 2) {
                this.baseInX = false;
                this.baseInY = false;
                this.baseSwapXY = false;
            } else {
                this.baseInX = true;
                this.baseInY = false;
                this.baseSwapXY = true;
            }
            this.inX = this.invertX ? !this.baseInX : this.baseInX;
            this.inY = this.invertY ? !this.baseInY : this.baseInY;
            this.swapXY = this.swapXYFlag ? !this.baseSwapXY : this.baseSwapXY;
            StringBuilder sb = new StringBuilder();
            sb.append("precalculate ").append(this.name);
            sb.append(" (");
            sb.append(screenSize.x).append(",").append(screenSize.y);
            sb.append(" => ").append(this.width).append(",").append(this.height);
            sb.append(") do=").append(this.displayDensity).append("/").append(this.orientation);
            sb.append(", inX=").append(this.inX);
            sb.append(", inY=").append(this.inX);
            sb.append(", scX=").append(scX);
            sb.append(", scY=").append(scY);
            sb.append(", sw=").append(this.swapXY);
            int i;
            this.xLookup = new int[((int) (screenWidth * scX))];
            for (i = 0; i < this.xLookup.length; i++) {
                if (this.inX) {
                    d = ((screenWidth * scX) - ((double) i)) / scX;
                } else {
                    d = ((double) i) / scX;
                }
                this.xLookup[i] = (int) d;
            }
            this.yLookup = new int[((int) (screenHeight * scY))];
            for (i = 0; i < this.yLookup.length; i++) {
                if (this.inY) {
                    d = ((screenHeight * scY) - ((double) i)) / scY;
                } else {
                    d = ((double) i) / scY;
                }
                this.yLookup[i] = (int) d;
            }
        } else {
            // Missing or zero multitouch dimensions
            StringBuilder sb = new StringBuilder();
            sb.append("precalculate Ignoring multitouch configuration. Strange MT device? ").append(this);
        }
    }

    @Override
    public String toString() {
        // Only a device with a touch type has geometry worth printing, so the longer form is used
        // for it.
        if (isGrabbed()) {
            return KernelInputDevice.class.getSimpleName() + "[code=" + this.name + ", sys=" + this.bus + ":" + RampGenerator.toHexString(this.vendor) + ":" + RampGenerator.toHexString(this.product) + ":" + RampGenerator.toHexString(this.version) + ", type=" + this.type + ", slot=" + this.instanceId + " , touch=" + this.touchType + "(" + this.width + "," + this.height + "), inX=" + this.inX + ", inY=" + this.inY + ", swXY=" + this.swapXY + ", swSc =" + this.swapScreen + ", do=" + this.displayDensity + "/" + this.orientation + ", scX=" + (this.xLookup != null ? this.xLookup.length : -1) + ", scY=" + (this.yLookup != null ? this.yLookup.length : -1) + ", open=" + this.open + ", path=" + this.path + "]";
        }
        return KernelInputDevice.class.getSimpleName() + "[code=" + this.name + ", sys=" + this.bus + ":" + RampGenerator.toHexString(this.vendor) + ":" + RampGenerator.toHexString(this.product) + ":" + RampGenerator.toHexString(this.version) + ", type=" + this.type + ", slot=" + this.instanceId + ", path=" + this.path + "]";
    }

    public final boolean hasKernelDevice() {
        return this.kernelState != null;
    }

    /** A sensor node the engine writes to (see SensorProfile). */
    public final boolean isOrientationSensor() {
        return hasKernelDevice();
    }

}
