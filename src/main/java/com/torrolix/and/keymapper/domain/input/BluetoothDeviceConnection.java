/*
 * Wraps an Android BluetoothDevice as a gamepad-type input device. Its profile, label and id come
 * from the remote device's name and address. It opens RFCOMM sockets either through the public API
 * or through members looked up by reflection. The reflective handles are resolved once per
 * instance while fields initialise, and each is null if its lookup fails. Key, axis and button
 * accessors read arrays held by the base class. The flag getters report the public fields that
 * callers set after construction, or fixed values.
 */
package com.torrolix.and.keymapper.domain.input;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothDeviceConnection extends BaseDevice {
    private static final String TAG3 = BluetoothDeviceConnection.class.getSimpleName();
    /**
     * Bluetooth Serial Port Profile (SPP) UUID.
     */
    public static UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Resolved with getMethod, so only public methods are found; the field is null when the lookup
     * throws.
     */
    public final Method createRfcommSocketMethod = findMethod(BluetoothDevice.class, "createRfcommSocket", new Class[]{int.class});
    private final Method createInsecureRfcommSocketMethod = findMethod(BluetoothDevice.class, "createInsecureRfcommSocket", new Class[]{int.class});
    private final Method createInsecureRfcommSocketToServiceRecordMethod = findMethod(BluetoothDevice.class, "createInsecureRfcommSocketToServiceRecord", new Class[]{UUID.class});
    /**
     * Searched among declared constructors, which can include non-public ones, and made
     * accessible. The parameter list must match exactly, or the field is null and createSocket and
     * createSecureSocket cannot work.
     */
    public final Constructor<?> socketConstructor = findConstructor(BluetoothSocket.class, new Class[]{int.class, int.class, Boolean.TYPE, Boolean.TYPE,
            BluetoothDevice.class, Integer.TYPE, ParcelUuid.class});
    public BluetoothDevice device;
    public ClickMode pairingMode = ClickMode.STANDARD;
    public boolean secure = false;
    public boolean discoverable = false;
    public String addressPrefix = "bt:";
    // Other names the drivers use for keys, getIdentity, addBinding, addBindings and addAxis.
    public final KeyBinding[] keyBindings = keys;

    public final Profile getConfiguration() { return getIdentity(); }

    public final KeyBinding createKeyBinding(KeyCode code) { return addBinding(code); }

    public final KeyBinding getKeyBinding(KeyCode code) { return addBinding(code); }

    public final void createKeyBindings(KeyCode[] codes) { addBindings(codes); }

    public final Axis2 getRelAxis(RelAxis code) { return addAxis(code); }

    public BluetoothDeviceConnection(BluetoothDevice dev, int idx) {
        super(DeviceType.GAMEPAD);
        this.device = dev;
        this.index = idx;
        // The anonymous override reads device.getName() on every call, so the profile name follows
        // a later rename. The constructor argument only captures the name at this moment.
        this.profile = new Profile(dev.getName()) {
            @Override
            public String getName() {
                return device.getName();
            }
        };
        this.name = deviceLabel(dev, idx);
    }

    /**
     * Joins name, underscore, index and a trailing dot: a device named Pad at index 2 gives
     * "Pad_2.", and a null name gives "null_2." through string concatenation.
     */
    public static String deviceLabel(BluetoothDevice dev, int idx) {
        return dev.getName() + "_" + idx + ".";
    }

    /**
     * Any failure, including a missing constructor or a refused setAccessible, is swallowed and
     * yields null.
     */
    private static Constructor<?> findConstructor(Class<?> cls, Class<?>[] paramtypes) {
        Constructor constructor;
        try {
            constructor = cls.getDeclaredConstructor(paramtypes);
            if (!constructor.isAccessible()) constructor.setAccessible(true);
        } catch (Exception ex) {
            constructor = null;
        }
        return constructor;
    }

    /**
     * Unlike findConstructor, this uses getMethod, which also finds inherited public methods, and
     * it calls setAccessible unconditionally; any exception gives null.
     */
    public static Method findMethod(Class<?> cls, String methodName, Class<?>[] paramtypes) {
        try {
            Method result = cls.getMethod(methodName, paramtypes);
            result.setAccessible(true);
            return result;
        } catch (Exception ex) {
            /* ignore */
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static UUID getDeviceUuid(BluetoothDevice device) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || !device.fetchUuidsWithSdp() || device.getUuids() == null || device.getUuids().length <= 0) {
                return SERIAL_PORT_UUID;
            }
            return device.getUuids()[0].getUuid();
        } catch (Exception ex) {
            new StringBuilder("sdp f ").append(ex);
        }
        return SERIAL_PORT_UUID;
    }

    public final BluetoothSocket createSocket(int ver) throws Exception {
        // Differs from createSecureSocket only in the two boolean arguments, false here. ver fills
        // the int slot after device, and the UUID slot gets null from toParcelUuid(null).
        return (BluetoothSocket) socketConstructor.newInstance(new Object[]{Integer.valueOf(3), Integer.valueOf(-1), Boolean.valueOf(false), Boolean.valueOf(false), device, Integer.valueOf(ver), toParcelUuid(null)});
    }

    public final BluetoothSocket createSecureSocket(int ver) throws Exception {
        return (BluetoothSocket) socketConstructor.newInstance(new Object[]{Integer.valueOf(3), Integer.valueOf(-1), Boolean.valueOf(true), Boolean.valueOf(true), device, Integer.valueOf(ver), toParcelUuid(null)});
    }

    @SuppressLint("NewApi")
    public final BluetoothSocket connectSocket(UUID uuid, int channel) throws IOException {
        BluetoothSocket socket = null;
        if (Build.VERSION.SDK_INT >= 9) {
            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } else {
            try {
                socket = (BluetoothSocket) createInsecureRfcommSocketMethod.invoke(device, new Object[]{Integer.valueOf(channel)});
            } catch (SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                socket = device.createRfcommSocketToServiceRecord(uuid);
            }
        }
        return socket;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public void onTick(int batteryUsage) {
    }

    @Override
    public boolean isMouse() {
        return false;
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public String getName() {
        // Returns the hardware address rather than the display name; getLabel and getId carry the
        // name.
        return device.getAddress();
    }

    @Override
    public String getId() {
        // With the default prefix, a device named Pad gives "bt:Pad".
        return addressPrefix + device.getName();
    }

    @Override
    public Axis getAxis(AxisCode axisCode) {
        // axisCode.index must fall inside buttons and that slot must hold an Axis, or the array
        // access or the cast throws.
        return (Axis) buttons[axisCode.index];
    }

    @Override
    public AbsAxis2[] getInputs() {
        return buttons;
    }

    @Override
    public KeyBinding getButtonMap(int btn) {
        // btn is a raw index into keys; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return keys[btn];
    }

    @Override
    public Axis2[] getHats() {
        return axes;
    }

    @Override
    public Profile getIdentity() {
        return profile;
    }

    /**
     * Returns the UTF-8 bytes only when there are 1 to 16 of them. Null input, an empty string or
     * a longer PIN give null: "1234" gives 4 bytes, a 17-character ASCII PIN gives null.
     */
    private static byte[] toPinBytes(String pinString) {
        byte[] pinBytes = null;
        if (pinString != null) {
            try {
                byte[] pinCodeBytes = pinString.getBytes("UTF8");
                if (pinCodeBytes.length > 0 && pinCodeBytes.length <= 16) {
                    pinBytes = pinCodeBytes;
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        return pinBytes;
    }

    public static ParcelUuid toParcelUuid(UUID u) {
        return u != null ? new ParcelUuid(u) : null;
    }

    public boolean setPin(String pinString) throws Exception {
        // The setPin method is looked up on the runtime class at every call. It is invoked with
        // the result of toPinBytes, which may be null, and its Boolean result is unboxed.
        return ((Boolean) findMethod(device.getClass(), "setPin", new Class[]{byte[].class}).invoke(device, new Object[]{toPinBytes(pinString)})).booleanValue();
    }

    @Override
    public boolean isMultiDevice() {
        return secure;
    }

    @Override
    public ClickMode getProfile() {
        return pairingMode;
    }

    @Override
    public boolean isKeyboard() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return discoverable;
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
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isRelative() {
        return false;
    }

    @Override
    @TargetApi(15)
    public String toString() {
        // Stays "null_e" if reading the Bluetooth class throws, and becomes "null" when the device
        // reports no class.
        String devBtClass = "null_e";
        try {
            devBtClass = device.getBluetoothClass() != null
                    ? device.getBluetoothClass() + ", cl_mdc=" + device.getBluetoothClass().getMajorDeviceClass() + ", cl_dc=" + device.getBluetoothClass().getDeviceClass()
                    : "null";
        } catch (Exception ex) {
        }
        // The UUID list is appended only on API 15 or later with a non-null UUID array; otherwise
        // "_" is written.
        return "BT[ad=" + device.getAddress() + ", nm=" + device.getName() + ",cl=" + devBtClass + ", st=" + device.getBondState() + ", type=" + type + ", slot=" + instanceId + ", uuid= "
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && device != null && device.getUuids() != null
                ? (Object) Arrays.asList(device.getUuids()) : "_") + "]";
    }
}
