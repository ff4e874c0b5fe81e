/*
 * Finds the kernel input devices through the native delegate, turns each one into a
 * KernelInputDevice, and sorts them into managed and unmanaged sets on a background scan thread. A
 * scan reuses each device from the previous scan whose id and file path still match. Otherwise
 * createDevice reads the device's keys, absolute axes and relative axes to set its type.
 * startPolling grabs or releases devices and starts one thread that reads raw events and passes
 * them to the EngineListener. The thread runs while the generation counter stays the same, and
 * interruptPolling ends it by incrementing that counter. The listener must be set before scan or
 * startPolling runs, because both call it from their threads.
 */
package com.torrolix.and.keymapper.domain.engine.device.kernel;

import android.view.InputDevice;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.domain.DeviceDumper;
import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.engine.bluetooth.AxisSetup;
import com.torrolix.and.keymapper.domain.engine.bluetooth.BluetoothDevices;
import com.torrolix.and.keymapper.domain.engine.bluetooth.DeviceFilter;
import com.torrolix.and.keymapper.domain.engine.bluetooth.KeySetup;
import com.torrolix.and.keymapper.domain.engine.bluetooth.RelSetup;
import com.torrolix.and.keymapper.domain.input.AbsAxis;
import com.torrolix.and.keymapper.domain.input.AbsAxis2;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.Axis2;
import com.torrolix.and.keymapper.domain.input.DeviceType;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.Profile;
import com.torrolix.and.keymapper.domain.input.SettableDevice;
import com.torrolix.and.keymapper.domain.sequencer.KeySequence;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.RootShell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class KernelDeviceManager
    implements EngineManager
{
    static final String TAG = KernelDeviceManager.class.getSimpleName();

    /**
     * createDevice looks profiles up here by device id and uses the first one whose name matches
     * as the device's info. When nothing matches, it creates a new profile named "auto_" plus the
     * id.
     */
    public static List<Profile> knownDrivers = new ArrayList<>();

    static {
        // The three driver profiles all start disabled, and only the third starts with changed and
        // dirty set. The virtual multitouch profile is added last.
        Profile secTouchscreen = new Profile("sec_touchscreen");
        secTouchscreen.enabled = false;
        secTouchscreen.changed = false;
        secTouchscreen.dirty = false;
        knownDrivers.add(secTouchscreen);
        Profile gtTouchscreen = new Profile("gt813_827_828");
        gtTouchscreen.enabled = false;
        gtTouchscreen.changed = false;
        gtTouchscreen.dirty = false;
        knownDrivers.add(gtTouchscreen);
        Profile mtkTouchscreen = new Profile("mtk-tpd");
        mtkTouchscreen.enabled = false;
        mtkTouchscreen.changed = true;
        mtkTouchscreen.dirty = true;
        knownDrivers.add(mtkTouchscreen);

        knownDrivers.add(VirtualInputSetup.multitouchDevice);
    }

    /**
     * Counts the polling threads that are inside run: each one increments it on entry and
     * decrements it in its finally block.
     */
    public static int activeThreadCount;
    public EngineListener listener;
    public boolean grabAllowed;
    /**
     * This field, pendingSource and grabAllowed keep the arguments of the last startPolling call
     * that got as far as launching a thread.
     */
    public Collection<KernelInputDevice> pendingDevices;
    public SettableDevice pendingSource;
    /**
     * Each scan replaces this set and unmanagedDevices with new sets instead of changing them in
     * place, so code iterating the old set still sees the previous scan's devices.
     */
    public Set<KernelInputDevice> managedDevices = new HashSet<>();
    public Set<KernelInputDevice> unmanagedDevices = new HashSet<>();
    /**
     * isIgnored checks these exact names before it reads the comma-separated ignore setting.
     */
    public Set<String> ignoredNames = new HashSet<>();
    /**
     * Set on the caller's thread when scan starts, and cleared by the scan thread after it reports
     * its results; isBusy and isReady both read it.
     */
    public boolean scanning;
    /** The virtual output devices the engine writes to (null without them). */
    public VirtualInputSetup inputSetup;
    /**
     * Each polling thread copies this value at start and loops while it still matches.
     * interruptPolling and the stop timeout in startPolling increment it to end the loop.
     */
    private int generation;
    /**
     * Set by interruptPolling only while a thread runs and cleared in that thread's finally block;
     * startPolling waits for it to clear before it starts a new thread.
     */
    private boolean stopRequested;
    /**
     * While this is true, reopenIfNeeded returns at once without reopening anything.
     */
    private boolean initialized = true;
    /**
     * Incremented each time startPolling prepares a thread. A finishing thread releases its grabs
     * only if no later start has changed this value, so it leaves a newer thread's grabs in place.
     */
    private int threadSerial;
    /**
     * True from thread launch until the thread's finally block; while it is set, startPolling does
     * not start another thread.
     */
    private boolean threadRunning;
    /**
     * Together with scanIntervalMs, this makes scan refuse to start again within 10000 ms of the
     * previous start.
     */
    private long lastScanTime = 0;
    private long scanIntervalMs = 10000; // 10 segs


    /**
     * The open flag is cleared whatever the native close returns.
     */
    public static void closeDevice(KernelInputDevice kernelDevice)
    {
        int closeResult = InputDeviceNativeDelegate.closeInputDevice(kernelDevice.handle);
        kernelDevice.open = false;
    }

    /**
     * Returns the lowest index from 0 to 31 whose label, built from the name and index, no device
     * in the collection uses yet. For example, if labels with index 0 and 1 exist, the result is
     * 2. If all 32 are taken, the loop ends and 32 is returned.
     */
    private static int nextDeviceIndex(String deviceName, Collection<KernelInputDevice> devices)
    {
        int index = 0;
        for (; index < 32; index++) {
            String codeSearched = KernelInputDevice.buildCode(deviceName, index);
            boolean found = false;
            for (KernelInputDevice device : devices) {
                if (device.getLabel().equals(codeSearched)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return index;
            }
        }
        return index;
    }

    /**
     * Linear search by getId; returns null when no managed device matches.
     */
    public final KernelInputDevice findManagedDevice(String deviceId)
    {
        for (KernelInputDevice device : managedDevices) {
            if (device.getId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    private static Profile findKnownDriver(String deviceId)
    {
        for (Profile profile : knownDrivers) {
            if (profile.getName().equals(deviceId)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Matches on the Android InputDevice id; a device with no InputDevice compares as -1.
     */
    private static SettableDevice findByDeviceId(int deviceId, Collection<KernelInputDevice> devices)
    {
        for (KernelInputDevice device : devices) {
            if ((device.inputDevice == null ? -1 : device.inputDevice.getId()) == deviceId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Builds the model for a native handle, or closes the handle and returns null when no Android
     * InputDevice has that name and no sensor profile applies. The collection given as
     * existingDevices decides which Android devices are already claimed and which index the new
     * label gets. The steps that follow read identity, keys and absolute axes, decide touch or
     * not, set up axes, then assign a type.
     */
    public final KernelInputDevice createDevice(int handle, String deviceName, Collection<KernelInputDevice> existingDevices, String deviceFile)
    {
        // Buscar handle del deviceName en la relacion de handlers
        List<Integer> ids = new ArrayList<>();
        // Only Android device ids not yet bound to a device in existingDevices are candidates, so
        // two kernel nodes with the same name bind to different InputDevices.
        for (int deviceId : InputDevice.getDeviceIds()) {
            if (findByDeviceId(deviceId, existingDevices) == null) {
                ids.add(deviceId);
            }
        }
        InputDevice inputDevice = null;
        // The first unclaimed InputDevice whose name matches exactly is used.
        for (int deviceId : ids) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device.getName().equals(deviceName)) {
                inputDevice = device;
                break;
            }
        }
        SensorProfile sensorProfile = null;
        if (inputDevice != null) {
            if (findByDeviceId(inputDevice.getId(), existingDevices) != null) {
                return null;
            }
        }
        else {
            // With no Android counterpart, a sensor profile found by name can still keep the
            // device (the setting defaults to true). If a managed device already has that id, the
            // handle is closed and null returned, so the sensor is modeled only once.
            if (AppSettings.getBoolean2("setup_sensor_ouput_enable", true)) {
                sensorProfile = SensorProfile.findProfile(deviceName);
                if ((sensorProfile != null) && (findManagedDevice(deviceName) != null)) {
                    InputDeviceNativeDelegate.closeInputDevice(handle);
                    return null;
                }
            }

            // Any other device without an Android counterpart is closed and dropped.
            if (sensorProfile == null) {
                int closeResult = InputDeviceNativeDelegate.closeInputDevice(handle);
                return null;
            }
        }

        int deviceIndex = nextDeviceIndex(deviceName, existingDevices);
        KernelInputDevice kernelDevice = new KernelInputDevice(inputDevice, handle, deviceName, deviceIndex, deviceFile);
        kernelDevice.open = true;
        // Bus, vendor, product and version are read straight from the open native handle.
        kernelDevice.bus = InputDeviceNativeDelegate.getInputDeviceBusType(handle);
        kernelDevice.vendor = InputDeviceNativeDelegate.getInputDeviceVendor(handle);
        kernelDevice.product = InputDeviceNativeDelegate.getInputDeviceProduct(handle);
        kernelDevice.version = InputDeviceNativeDelegate.getInputDeviceVersion(handle);

        DeviceFilter.detectVirtualByList(deviceName, kernelDevice, (KeyMapperApplication)AppHolder.application);

        // kernelState holds the sensor profile and stays null for ordinary devices.
        kernelDevice.kernelState = sensorProfile;
        // scan uses this trimmed file path together with getId to recognize the same device in a
        // later scan.
        kernelDevice.nameSuffix = InputDeviceNativeDelegate.getInputDeviceFilepath(handle).trim();

        Profile profile = findKnownDriver(kernelDevice.getId());
        kernelDevice.setInfo(profile == null ? new Profile("auto_" + kernelDevice.getId()) : profile);

        boolean hasKeys = KeySetup.setupKeys(kernelDevice, InputDeviceNativeDelegate.getInputDeviceKeys(kernelDevice.handle),
                AppSettings.getBoolean2("setup_manage_unknown_keycodes", false));

        // The array holds records of seven ints: code, an unused entry, min, max, then fuzz, flat
        // and res. Each pass of the loop reads one record, so a record {c, u, 0, 1079, f, l, r}
        // gives min 0 and max 1079. The length is expected to be a multiple of seven, because a
        // partial last record would index past the end.
        int[] absAxisInfo = InputDeviceNativeDelegate.getInputDeviceAbses(handle);
        boolean hasCoordinates = false;
        boolean hasY = false;
        boolean hasMultitouchId = false;
        boolean hasSlotInfo = false;
        boolean hasPosition = false;
        int maxPosX = 0;
        int maxPosY = 0;
        for (int i = 0; i < absAxisInfo.length; ) {
            int axisCode = absAxisInfo[i++];
            i++; // Skip unused entry
            int min = absAxisInfo[i++];
            int max = absAxisInfo[i++];
            i+=3; //Skip fuzz, flat, res info

            // Not do anything when all values are zero, or is a fake axis
            if ((axisCode == 0 && min == 0 && max == 0) || (min == max)) {
                continue;
            }
            // Codes that AbsAxis.fromCode does not know set no flag here, but AxisSetup still
            // receives them in the full array.
            AbsAxis absAxis = AbsAxis.fromCode(axisCode);
            if (absAxis != null) {
                if (AbsAxis.ABS_X.equals(absAxis)) {
                    hasCoordinates = true;
                } else if (AbsAxis.ABS_Y.equals(absAxis)) {
                    hasY = true;
                } else if (AbsAxis.ABS_MT_TRACKING_ID.equals(absAxis)) {
                    hasMultitouchId = true;
                } else if (AbsAxis.ABS_MT_SLOT.equals(absAxis)) {
                    hasSlotInfo = true;
                } else if (AbsAxis.ABS_MT_POSITION_X.equals(absAxis)) {
                    hasPosition = true;
                    maxPosX = max;
                } else if (AbsAxis.ABS_MT_POSITION_Y.equals(absAxis)) {
                    hasPosition = true;
                    maxPosY = max;
                }
            }
        }
        // This is true when the X maximum is nonzero and either not positive or within 20 of the Y
        // maximum. For example, maxima 1080 and 1090 differ by 10 and count as square, while 1080
        // and 1920 do not. With no position X axis, maxPosX stays 0 and the result is false.
        boolean isSquareSurface = maxPosX != 0 && ((maxPosX <= 0) || (Math.abs(maxPosX - maxPosY) <= 20));
        // Any multitouch position, slot or tracking-id axis makes the device touch, except a
        // selected device with a square surface. For example, a selected device whose position
        // maxima are 1080 and 1090 is not treated as touch.
        boolean isMultitouchDevice = (hasPosition || hasSlotInfo || hasMultitouchId) && !(kernelDevice.selected && isSquareSurface);

        // Tells naming whether both ABS_X and ABS_Y passed the filter above.
        BluetoothDevices.assignDeviceName(kernelDevice, hasCoordinates && hasY);

        KeySetup.setupButtonGroups(kernelDevice);
        KeySetup.setupMediaKeys(kernelDevice);
        // A non-touch device gets only its axes set up; a touch device gets the full setup, which
        // also receives the position and slot flags.
        if (!isMultitouchDevice) {
            AxisSetup.setupAxes(kernelDevice, absAxisInfo, false);
            kernelDevice.enabled = true;
        } else {
            AxisSetup.setupDevice(kernelDevice, absAxisInfo, hasPosition, hasSlotInfo, (KeyMapperApplication)AppHolder.application);
            kernelDevice.enabled = false;
        }
        // The final enabled value comes from the exclusive-access setting for this device, and
        // shouldGrab reads it later.
        kernelDevice.enabled = AppSettings.isExclusiveAccessAllowed(kernelDevice);

        reopenIfNeeded(kernelDevice);

        // Relative axes are set up after the reopen step and before the type is chosen.
        RelSetup.setupRelAxes(kernelDevice, InputDeviceNativeDelegate.getInputDeviceRels(kernelDevice.handle), false);

        // The first matching branch sets the type: touch first, then isKeyboard, then the gamepad
        // test on DPAD_UP, X or HAT_X. A key device reports Q to count as a full keyboard;
        // anything left becomes MISC.
        if (isMultitouchDevice) {
            kernelDevice.type = DeviceType.TOUCH;
        } else if (kernelDevice.isKeyboard()) {
            kernelDevice.type = DeviceType.POINTER;
        } else if (kernelDevice.selected && (kernelDevice.isKeyReleased(KeyCode.DPAD_UP) || kernelDevice.hasAbsAxis(AxisCode.X) || kernelDevice.hasAbsAxis(AxisCode.HAT_X)) && !BluetoothDevices.matchesIds2522_1359(kernelDevice)) {
            kernelDevice.type = DeviceType.GAMEPAD;
        } else if (hasKeys) {
            if (kernelDevice.isKeyReleased(KeyCode.Q)) {
                kernelDevice.type = DeviceType.KEYBOARD;
            } else {
                kernelDevice.type = DeviceType.KEYBOARD_PARTIAL;
            }
        } else {
            kernelDevice.type = DeviceType.MISC;
        }
        // Merge flags and virtual marking run last, after the type is known.
        DeviceFilter.setupMergeFlags(kernelDevice);
        DeviceFilter.markVirtualByName(kernelDevice, (KeyMapperApplication)AppHolder.application);

        return kernelDevice;
    }

    /**
     * Reopens a grabbed or multitouch device and reports success when the native result is
     * non-negative; any other device, or any call while initialized is set, returns true without
     * doing anything.
     */
    private boolean reopenIfNeeded(KernelInputDevice kernelDevice)
    {
        if (initialized) {
            return true;
        }
        if ((kernelDevice.isGrabbed() || kernelDevice.multiTouch)) {
            int res = InputDeviceNativeDelegate.reopenInputDeviceR(kernelDevice.handle);
            return res >= 0;
        }

        return true;
    }

    /**
     * For example, when the last scan started 4000 ms ago the result is true; after 12000 ms with
     * no scan running it is false.
     */
    public final boolean isBusy() {
        return scanning || (System.currentTimeMillis() - lastScanTime) < scanIntervalMs;
    }

    /** Ready once no scan is running. */
    public final boolean isReady() {
        return !scanning;
    }

    /**
     * Runs the scan on a low-priority thread and returns at once; the results reach the listener
     * through onChangeSet, followed by removeManager.
     */
    public final void scan()
    {
        if (isBusy()){
            // No rescan if busy or when last scan is recent
            return;
        }
        // Both fields are set on the caller's thread before the thread starts, so a second call
        // made right away sees isBusy and returns.
        scanning = true;
        lastScanTime = System.currentTimeMillis();
        final Runnable task = new Runnable() {
            @Override
            public void run()
            {
                // Permissions are set before any device is opened. closeAll then closes every
                // handle from the previous scan, so each surviving device is reopened below.
                RootShell.chmodDirectory("/dev/input");
                closeAll();

                // Snapshots of the previous sets, used both to reuse device objects and to work
                // out which devices left.
                Set<KernelInputDevice> oldManaged = new HashSet<>(managedDevices);
                Set<KernelInputDevice> oldUnmanaged = new HashSet<>(unmanagedDevices);
                Set<KernelInputDevice> managed = new HashSet<>();
                Set<KernelInputDevice> unmanaged = new HashSet<>();

                // Both settings default to whether root is available. If both are off, limit is 0,
                // no device is opened, and every previously managed device ends up in changes.
                boolean inputEnabled = AppSettings.getBoolean2("setup_input_device_enable", RootShell.isRootAvailable(false));
                boolean virtualEnabled = AppSettings.getBoolean2("setup_virtual_device_enable", RootShell.isRootAvailable(false));

                int limit = (inputEnabled || virtualEnabled) ? InputDeviceNativeDelegate.getInputDeviceCount() : 0;

                // Walks native indices from the highest down; each index also serves as the
                // device's handle.
                for (int i = limit - 1; i >= 0; i--) {
                    // A device that fails to open goes into neither new set, so it drops out of
                    // the manager.
                    if(openDevice(i)){ // Only add devices that were successfully opened
                        String name = InputDeviceNativeDelegate.getInputDeviceName(i);
                        if (name != null) {
                            String filepath = InputDeviceNativeDelegate.getInputDeviceFilepath(i).trim();
                            if(!isIgnored(name)){
                                // Reuse devices already known before creating new ones
                                KernelInputDevice newDevice = null;
                                for (KernelInputDevice oldDevice: oldManaged){
                                    if(oldDevice.getId().equals(name) && oldDevice.nameSuffix.equals(filepath)){
                                        newDevice = oldDevice;
                                        break;
                                    }
                                }
                                if(newDevice == null){
                                    for (KernelInputDevice oldDevice: oldUnmanaged){
                                        if(oldDevice.getId().equals(name) && oldDevice.nameSuffix.equals(filepath)){
                                            newDevice = oldDevice;
                                            break;
                                        }
                                    }
                                }

                                if(newDevice == null){
                                    // Passing the new managed set means only devices already
                                    // placed in this scan count when claiming an Android device
                                    // and choosing the label index.
                                    newDevice = createDevice(i, name, managed, filepath);
                                }

                                if (newDevice != null) {
                                    if (i != newDevice.handle) newDevice.handle = i;
                                    // A device that is not manageable is closed at once and kept
                                    // in unmanaged so a later scan can reuse it.
                                    if (!DeviceFilter.isManageable(newDevice, inputEnabled, virtualEnabled)) {
                                        managed.remove(newDevice);
                                        unmanaged.add(newDevice);
                                        closeDevice(newDevice);
                                    } else {
                                        reopenIfNeeded(newDevice);
                                        newDevice.open = true;
                                        managed.add(newDevice);
                                        unmanaged.remove(newDevice);
                                    }
                                }
                            } else { // Ignored device: keep it unmanaged and closed
                                // Ignored devices are looked for only among old unmanaged devices,
                                // never enter managed, and are always closed.
                                KernelInputDevice newDevice = null;
                                for (KernelInputDevice oldDevice: oldUnmanaged){
                                    if(oldDevice.getId().equals(name) && oldDevice.nameSuffix.equals(filepath)){
                                        newDevice = oldDevice;
                                        break;
                                    }
                                }
                                if(newDevice != null){
                                    if (i != newDevice.handle) newDevice.handle = i;
                                    unmanaged.add(newDevice);
                                } else {
                                    // createDevice may already have closed the handle and returned
                                    // null, in which case nothing is recorded.
                                    newDevice = createDevice(i, name, managed, filepath);
                                    if (newDevice != null) {
                                        unmanaged.add(newDevice);
                                    }
                                }
                                if (newDevice != null) {
                                    closeDevice(newDevice);
                                }
                            }
                        }
                    }
                }


                // changes gets each old managed device missing from the new set. When the
                // multitouch setting is off, it also gets each grabbed, non-relative old device,
                // so one device can appear twice.
                List<InputSource2> changes = new ArrayList<>();
                for (KernelInputDevice device : oldManaged) {
                    if (!managed.contains(device)) {
                        changes.add(device);
                    }
                    if (device.isGrabbed() && !device.isRelative()
                            && !AppSettings.getBoolean2("setup_multitouch_device_enable", true)) {
                        changes.add(device);
                    }
                }


                // Both sets are swapped in one step, after the whole scan, so no partly built set
                // is exposed.
                managedDevices = managed;
                unmanagedDevices = unmanaged;

                Set<InputSource2> foundDevices = new HashSet<>(managedDevices);

                // scanning is cleared only after onChangeSet returns, so isReady is still false
                // during that callback.
                listener.onChangeSet(foundDevices, changes, KernelDeviceManager.this);
                scanning = false;
                listener.removeManager(KernelDeviceManager.this);
            }
        };
        Thread newThread = new Thread(task);
        RootShell.setLowPriority(newThread);
        newThread.start();
    }

    /**
     * Closes the open devices in both sets and skips the ones already closed.
     */
    public final void closeAll()
    {
        for (KernelInputDevice device : managedDevices) {
            if (device.open) {
                closeDevice(device);
            }
        }
        for (KernelInputDevice device : unmanagedDevices) {
            if (device.open) {
                closeDevice(device);
            }
        }
    }

    /**
     * Returns false when allow is true or the device is disabled. Otherwise it returns false only
     * for a grabbed device equal to excluded, and true in every other case, including a device
     * that is not grabbed.
     */
    private static boolean shouldGrab(KernelInputDevice device, boolean allow, SettableDevice excluded) {
        if (allow || !device.enabled) {
            return false;
        }
        if (device.isGrabbed()) {
            if (device.equals(excluded)) {
                return false;
            }
            if (device.isRelative()) {
                return true;
            }
        }
        return true;
    }

    /**
     * On a negative result, the device file's permissions are changed and, after a 100 ms pause,
     * the open is tried once more. Only a result of exactly 0 counts as open, so a positive result
     * is also a failure. If the pause is interrupted, the retry still happens.
     */
    private static boolean openDevice(int handle)
    {
        int res = InputDeviceNativeDelegate.openInputDevice(handle, 0);
        if (res < 0) {
            String file = InputDeviceNativeDelegate.getInputDeviceFilepath(handle);
            RootShell.chmodFile(file);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            res = InputDeviceNativeDelegate.openInputDevice(handle, 0);
        }

        boolean open = res == 0;
        return open;
    }


    /**
     * Appends the managed section and then the unmanaged one, and returns the whole builder's
     * text, including anything appended before the call.
     */
    public final String dump(StringBuilder stringBuilder) {
        stringBuilder.append("\n\t Kernel");
        stringBuilder.append("\n----------------------------------------------------");
        stringBuilder.append("\n_managed______\n");
        for (KernelInputDevice device : managedDevices) {
            DeviceDumper.dumpDevice(device, stringBuilder);
        }
        stringBuilder.append("\n_unmanaged____\n");
        for (KernelInputDevice device : unmanagedDevices) {
            DeviceDumper.dumpDevice(device, stringBuilder);
        }

        stringBuilder.append("\n");
        return stringBuilder.toString();
    }



    /**
     * Synchronized with interruptPolling. While a stop is pending, it sleeps up to six times for
     * kDelay (count 5 down to 0). If the stop is still pending after that, it increments
     * generation and clears threadRunning, so the old thread leaves at its next loop check and a
     * new thread can start.
     */
    public synchronized final void startPolling(final SettableDevice source, final Collection<KernelInputDevice> devices, final boolean allowGrab)
    {
        if (stopRequested) {
            int count = 5;
            while (stopRequested && (count >= 0)) {
                try {
                    Thread.sleep(EngineController.kDelay);
                } catch (InterruptedException e) {
                    //Expected
                }
                count--;
            }
            if (count < 0) {
                generation++;
                threadRunning = false;
            }
        }
        // If a thread is running and no stop was requested, the call does nothing.
        if (!threadRunning) {
            final List<KernelInputDevice> pollingDevices = new ArrayList<>();
            final List<KernelInputDevice> childDevices = new ArrayList<>();

            // Keys of the toolbox sequence setting, with the discovery sequence as the default. A
            // key is removed as soon as a polled device reports it, and any keys left decide the
            // extra search over managedDevices below.
            Set<KeyCode> searchedKeys = KeySequence.parseKeys(AppSettings.getString2("setup_invoke_toolbox_sequence", AppSettings.getDiscoverySequenceA()));
            threadSerial++;

            // The first pass covers open, non-multitouch devices without hasKernelDevice.
            // touchInput records whether this manager holds a grab on the device, so release
            // happens only after an earlier grab.
            for (KernelInputDevice device : devices) {
                if (!device.open
                        || device.multiTouch || device.hasKernelDevice()) {
                    continue;
                }

                if (shouldGrab(device, allowGrab, source)) {
                    int res = InputDeviceNativeDelegate.grabInputDevice(device.handle);
                    device.touchInput = true;
                } else {
                    if (device.touchInput) {
                        int res = InputDeviceNativeDelegate.releaseInputDevice(device.handle);
                        device.touchInput = false;
                    }
                }

                if (searchedKeys.size() > 0) {
                    for (KeyCode keyCode : new ArrayList<>(searchedKeys)) {
                        if (device.isKeyReleased(keyCode)) {
                            searchedKeys.remove(keyCode);
                        }
                    }
                }
                pollingDevices.add(device);
            }

            //children
            for (KernelInputDevice device : devices) {
                if (!device.open || device.multiTouch || !device.hasKernelDevice()) {
                    continue;
                }

                int res = InputDeviceNativeDelegate.grabInputDevice(device.handle);
                device.touchInput = true;
                childDevices.add(device);
            }

            // Here every open non-multitouch device is polled, including child devices, but no
            // device gets a new grab.
            if (DeviceInfo.isAccessibilityOverridden() && allowGrab) { // Include all to cancel and capture all events
                for (KernelInputDevice device : devices) {
                    if (!device.open || device.multiTouch) {
                        continue;
                    }
                    if (!pollingDevices.contains(device)) {
                        pollingDevices.add(device); // No grab because is forced for all devices
                    }
                }
            }

            // Managed devices that report a sequence key still not found are added to the polling
            // list, so the sequence can be detected even from devices the caller did not pass.
            if (searchedKeys.size() > 0) {
                for (KernelInputDevice device : managedDevices) {
                    if (!device.open || device.multiTouch || device.hasKernelDevice()) {
                        continue;
                    }

                    for (KeyCode keyCode : new ArrayList<>(searchedKeys)) {
                        if (device.isKeyReleased(keyCode)) {
                            if (!pollingDevices.contains(device)) {
                                pollingDevices.add(device);
                            }
                            searchedKeys.remove(keyCode);
                        }
                    }
                }
            }

            // With nothing to poll, no thread starts and threadRunning stays false.
            if (pollingDevices.size() == 0){
                return;
            }

            pendingDevices = devices;
            pendingSource = source;
            grabAllowed = allowGrab;
            threadRunning = true;

            // Copied so the thread can tell later whether it has been superseded (generation) or
            // restarted (threadSerial).
            final int openGeneration = generation;
            final int openThreadSerial = threadSerial;

            final Thread t = new Thread(new Runnable() {
                public void run()
                {
                    // Each pass polls every device once. A null result means no event; otherwise
                    // the result holds type, code and value.
                    int event = -1;
                    try {
                        activeThreadCount++;

                        int item;
                        while (generation == openGeneration) {
                            Iterator<KernelInputDevice> pollingDeviceIterator = pollingDevices.iterator();
                            item = 0;
                            while (pollingDeviceIterator.hasNext()) {
                                KernelInputDevice device = pollingDeviceIterator.next();
                                int[] poll = InputDeviceNativeDelegate.pollInputDevice(device.handle);
                                if (poll != null) {
                                    event = poll[0];
                                    int code = poll[1];
                                    int value = poll[2];
                                    // item marks that at least one event arrived in this pass; a
                                    // pass with no events sleeps for kDelay.
                                    item = 1;

                                    try {

                                        switch (event) {
                                            case 3:
                                                // On a grabbed synthetic device, the slot value
                                                // picks the point index that the position codes
                                                // write to. For example, slot 2 followed by position
                                                // X 500 sets points[2].x to 500. A negative tracking
                                                // id moves that point to -1000, -1000 and sets its
                                                // slot id to -1. A tracking id of 3 while
                                                // pendingCount is 0 switches pendingCount to 3.
                                                if (device.isGrabbed()) {
                                                    if(device.isSynthetic() ){
                                                        if (code == 47) { // ABS_MT_SLOT
                                                            // New finger
                                                            device.pendingCount = value;
                                                            device.slotIds[device.pendingCount] = device.pendingCount;
                                                        } else if (code == 53) { // ABS_MT_POSITION_X
                                                            device.points[device.pendingCount].x = value;
                                                        } else if (code == 54) { // ABS_MT_POSITION_Y
                                                            device.points[device.pendingCount].y = value;
                                                        } else if (code == 57) { // ABS_MT_TRACKING_ID
                                                            if (value < 0) {
                                                                // Lift up
                                                                device.points[device.pendingCount].x = -1000;
                                                                device.points[device.pendingCount].y = -1000;
                                                                device.slotIds[device.pendingCount] = -1;
                                                            } else { // New finger
                                                                // Only the first slot is moved to tracking ids up to 10
                                                                if(device.pendingCount == 0 && value <= 10) {
                                                                    device.pendingCount = value;
                                                                    device.slotIds[device.pendingCount] = device.pendingCount;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // On other grabbed devices, the slot code is not
                                                        // handled, so positions go to the current
                                                        // pendingCount point, and the raw tracking id is
                                                        // stored as the slot id.
                                                        if (code == 53) { // ABS_MT_POSITION_X
                                                            device.points[device.pendingCount].x = value;
                                                            device.inMultiTouch = true;
                                                        } else if (code == 54) { // ABS_MT_POSITION_Y
                                                            device.points[device.pendingCount].y = value;
                                                            device.inMultiTouch = true;
                                                        } else if (code == 57) { // ABS_MT_TRACKING_ID
                                                            // -1 if finger has been lifted, a finger id if there is a new finger
                                                            device.slotIds[device.pendingCount] = value;
                                                        }
                                                    }
                                                } else {
                                                    // When not grabbed, the value is ANDed with the
                                                    // button's mask; for example, mask 1 and value 3
                                                    // store 1.
                                                    AbsAxis2 buttonInfo = device.buttons[code];
                                                    if (buttonInfo != null) {
                                                        buttonInfo.value = (buttonInfo.mask & value);
                                                    }
                                                }
                                                listener.onKeyEvent(code, value, device);
                                                continue;
                                            case 0:
                                                // Grabbed devices get a tick with the code before
                                                // the listener hears about it.
                                                if (device.isGrabbed()) {
                                                    device.onTick(code);
                                                }

                                                listener.onAxis(code, device);
                                                continue;
                                            case 2:

                                                // The axis value is stored only when the device has
                                                // an axis entry for that code, and the listener is
                                                // called either way.
                                                Axis2 axisInfo = device.axes[code];
                                                if (axisInfo != null) {
                                                    axisInfo.value = value;
                                                }
                                                listener.onKeyUp(code, value, device);
                                                continue;
                                            case 1:
                                                // A missing key entry throws here, so the listener
                                                // is not called for that event.
                                                device.keys[code].value = value;
                                                listener.onKeyDown(code, value, device);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    } catch (Exception e) {
                                        // A failing event does not stop polling
                                        continue;
                                    }
                                }
                            }
                            if (item == 0) { // No event was found on poll. Don't waste CPU cycles
                                Thread.sleep(EngineController.kDelay);
                            }
                        }
                    } catch (InterruptedException e) {
                        // Expected when the polling thread is interrupted
                    } finally {
                        // Grabs are released only if threadSerial has not changed since this
                        // thread started, so a thread replaced after the timeout does not release
                        // devices its successor grabbed. The flags are reset after onFlush, so
                        // startPolling can start a new thread.
                        listener.setManager(KernelDeviceManager.this);

                        if (openThreadSerial == threadSerial) {
                            for (KernelInputDevice device : pollingDevices) {
                                if (device.touchInput) {
                                    int res = InputDeviceNativeDelegate.releaseInputDevice(device.handle);
                                    device.touchInput = false;
                                }
                            }
                            for (KernelInputDevice device : childDevices) {
                                if (device.touchInput) {
                                    int res = InputDeviceNativeDelegate.releaseInputDevice(device.handle);
                                    device.touchInput = false;
                                }
                            }
                        }

                        listener.onFlush();
                        threadRunning = false;
                        stopRequested = false;
                        activeThreadCount--;
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Does not wait for the thread to finish. Incrementing generation makes the running thread
     * leave its loop at the next check, and stopRequested lets startPolling wait for that to
     * happen.
     */
    public synchronized final void interruptPolling()
    {
        if (threadRunning) {
            stopRequested = true;
        }
        generation++;
    }

    /**
     * A name is ignored when it is in ignoredNames, or when it equals a trimmed token of the
     * comma-separated setting. For example, " Alpha , Beta" yields the tokens "Alpha" and "Beta".
     * Matching is exact and case-sensitive.
     */
    public final boolean isIgnored(String deviceName)
    {
        if(ignoredNames.contains(deviceName)){
            return true;
        }
        String devicesConfigured = AppSettings.getString2("setup_input_devices_ignore", null);
        if(devicesConfigured != null){
            StringTokenizer tokenizer = new StringTokenizer(devicesConfigured, ",");
            while (tokenizer.hasMoreElements()) {
                if(tokenizer.nextToken().trim().equals(deviceName) ) {
                    return true;
                }
            }
        }
        return false;
    }

}
