/*
 * Keeps a set of UsbConnection drivers in step with the USB devices Android reports, and tells an
 * EngineListener what changed. scan walks every interface of every listed device and keeps the
 * connections it matches by device id and interface id. When asked to, it opens a driver for each
 * new interface, and it disconnects whatever no longer appears. A new connection needs USB
 * permission first; while that is pending the interface is skipped, and receiver starts another
 * scan after the grant. The other methods act on the current set: they change read timeouts,
 * disconnect or drop entries, list or iterate profiles, and write a text dump.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.DeviceDumper;
import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.BerwayDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.Bm0523Driver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.DrrijDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.FirestDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.Gb10a0Driver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.GrasDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.HoriPadDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.HuijDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.LoruDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.NvidiaDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.P3guiDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.Ps3Driver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.Pxn8Driver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.RawReportDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.Sai580Driver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.TruspredDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.Xbox360Driver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.Xbox360WirelessDriver;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.XboxDriver;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.RampGenerator;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.CommandCallback;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Engine manager that owns the open USB connections. It rescans the UsbManager device list, picks
 * a driver for each interface and reports the profiles it added and removed to deviceListener.
 * scan, pause, resume, closeDevices and removeDevice all synchronize on this monitor.
 */
@TargetApi(12)
public class UsbDeviceMonitor implements EngineManager {

    /**
     * Maps a vendor id to its accepted product ids and is used only on the raw-report debug path
     * of scan; a null value accepts every product of that vendor.
     */
    private static final Map<Integer, Set<Integer>> supportedDevices = new HashMap<>();
    public static boolean debugEnabled = false;
    private static String TAG = UsbDeviceMonitor.class.getSimpleName();

    static {
        // Each vendor entered with null accepts any product id; the vendors further down list
        // their accepted product ids explicitly.
        supportedDevices.put(1118, null);

        supportedDevices.put(2064, null);

        supportedDevices.put(2341, null);

        supportedDevices.put(3090, null);

        supportedDevices.put(3727, null);
        supportedDevices.put(3888, null);

        supportedDevices.put(121, null);
        supportedDevices.put(1103, null);

        supportedDevices.put(1356, null);
        // debugEnabled is read here only, during class initialization, so setting it afterwards
        // leaves the map unchanged.
        if (debugEnabled) {
            supportedDevices.put(2372, null);
        }

        Set<Integer> idSet = new HashSet<>();
        idSet.add(49665);  // c201
        idSet.add(49666);  // c202
        idSet.add(49671);  // c207
        idSet.add(49673);  // c209
        idSet.add(49673);  // c209
        idSet.add(49674);  // c20a
        idSet.add(49675);  // c20b
        idSet.add(49676);  // c20c
        idSet.add(49677);  // c20d
        idSet.add(49678);  // c20e
        idSet.add(49682);  // c212
        idSet.add(49683);  // c213
        idSet.add(49684);  // c214
        idSet.add(49685);  // c215
        idSet.add(49686);  // c216
        idSet.add(49688);  // c218
        idSet.add(49689);  // c219
        idSet.add(49690);  // c21a
        idSet.add(49692);  // c21c
        idSet.add(49693);  // c21d
        idSet.add(49694);  // c21e
        idSet.add(49695);  // c21f
        supportedDevices.put(1133, idSet);

        supportedDevices.put(7531, null);

        idSet = new HashSet<>();
        idSet.add(2050);
        idSet.add(2051);
        idSet.add(2053);
        // Example: vendor 1293 with product 2051 is accepted, while product 2052 is rejected
        // because that id is not in the set.
        supportedDevices.put(1293, idSet);

        supportedDevices.put(1411, null);

        supportedDevices.put(1699, null);

        supportedDevices.put(1973, null);

        supportedDevices.put(2883, null);

        supportedDevices.put(4607, null);

        // built but never registered in the supported devices
        idSet = new HashSet<>();
        idSet.add(33145);  // 8179

    }

    /**
     * Handles the result of the permission request started in ensurePermission; a grant clears the
     * scan throttle and rescans with permission requests enabled.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
                // Here this is the receiver object, not the monitor; scan takes the monitor lock
                // on its own when it is called below.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra("device");
                    if (intent.getBooleanExtra("permission", false)) {
                        if (usbDevice != null) {
                            // Zeroing the timestamp lets isBusy pass its time check, so the rescan
                            // is not dropped for falling inside the 5000 ms window.
                            lastScanTime = 0;
                            // If a scan is still running, this waits retryDelay (5000 ms) on the
                            // receiver thread before trying; scan returns at once if it is still
                            // busy then.
                            if (scanning) {
                                try {
                                    Thread.sleep(retryDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            scan(true);

                        }
                    } else {
                        // A denial only shows a message and no rescan follows, so the device stays
                        // unconnected until a later scan requests permission again.
                        Toasts.showToastMessage("TKM USB/OTG Permission denied" + usbDevice.getDeviceName());
                    }
                }
            }
        }
    };

    /**
     * Holds the connections found by the last scan; scan replaces this field with a new set
     * instead of editing it, while removeDevice removes from it in place.
     */
    private Set<UsbConnection> devices = new HashSet<>();

    /**
     * Receives every change set and must be assigned before scan or removeDevice runs, since both
     * call it without a null check.
     */
    public EngineListener deviceListener;
    /**
     * True only while scan runs; isBusy uses it to reject overlapping scans.
     */
    public boolean scanning;

    public UsbManager usbManager;
    public PendingIntent permissionIntent;

    /**
     * Start time of the last scan in ms; together with retryDelay it limits scan to one run per
     * 5000 ms window, unless receiver resets it to 0.
     */
    private long lastScanTime = 0;
    private long retryDelay = 5000;

    /**
     * Casts the application object held by AppHolder, so AppHolder.application must already be set
     * and must be a KeyMapperApplication.
     */
    public static Context getContext() {
        return (KeyMapperApplication) AppHolder.application;
    }

    /**
     * Returns true if the app already holds permission, or gains it through the root helper.
     * Otherwise it starts the system permission request and returns false, and the caller skips
     * the interface for this scan. A grant arrives later through receiver, which
     * rescans. Because scan is synchronized, the 2 s wait below holds the monitor lock.
     */
    private boolean ensurePermission(UsbDevice usbDevice) {
        if (!usbManager.hasPermission(usbDevice)) {
            // The setting defaults to true, so the root helper is tried unless the user turned it
            // off.
            boolean useBaseSystem = AppSettings.getBoolean2("setup_usb_device_autoaccept", true);

            if (useBaseSystem) {
                try {
                    // the outcome is checked through hasPermission below
                    CommandCallback onEndListener = new CommandCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onComplete(boolean success, StringBuilder out) {
                        }
                    };
                    String usbId = usbDevice.getDeviceName();
                    // The command for the root helper is the device path from getDeviceName
                    // followed by the app uid.
                    String cmd = "usa " + usbId + " " + DeviceInfo.getAppUid();
                    RootShell.startKeyMapperService(cmd, (KeyMapperApplication) getContext(), onEndListener);
                } catch (Exception e) {
                    // falls back to the regular permission request below
                }

                try {
                    // Gives the helper time to grant access before hasPermission is checked again;
                    // a failure to start the helper was swallowed above.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reached both when the helper was skipped and when it did not grant access in time.
            if (!usbManager.hasPermission(usbDevice)) {
                Toasts.showToast(R.string.usb_permission_request_toast);
                usbManager.requestPermission(usbDevice, permissionIntent);
                return false;
            }
        }

        return true;
    }

    /**
     * Runs at most once per retryDelay window. With requestPermission false it only keeps
     * interfaces that already have a connection and opens nothing new, but it still disconnects
     * connections that no interface matched.
     */
    public final synchronized void scan(boolean requestPermission) {
        if (isBusy()) {
            return;
        }
        scanning = true;
        // Stamped at the start, so the throttle window counts from when this scan began, not from
        // when it ended.
        lastScanTime = System.currentTimeMillis();

        Set<InputSource2> added = new HashSet<>();
        // Starts as every current connection; each one matched again is taken out, and whatever is
        // left at the end is treated as unplugged.
        Set<UsbConnection> remaining = new HashSet<>(devices);
        Set<UsbConnection> devicesN = new HashSet<>();
        Map<String, UsbDevice> deviceList;
        // Defaults to enabled only when root is not available. When it is disabled, the empty list
        // below puts every existing connection in remaining, and each one gets disconnected.
        boolean usbEnabled = AppSettings.getPreferences().getBoolean("setup_usb_device_enable", !RootShell.isRootAvailable(false));

        if (usbEnabled) {
            deviceList = usbManager.getDeviceList();
        } else {
            deviceList = new HashMap<>();
        }

        // Debug setting: when true, the driver table is bypassed and any interface that passes the
        // HID or vendor check below gets a RawReportDriver.
        final boolean addUnknownDevicesInsteadNormalRequest = AppSettings.getPreferences().getBoolean("setup_usb_device_unknown_debug", false);

        for (UsbDevice usbDevice : deviceList.values()) {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                try {
                    UsbInterface usbInterface;
                    usbInterface = usbDevice.getInterface(i);

                    // An interface counts as already connected when both its device id and its
                    // interface id match a connection in devices.
                    UsbConnection device = findDevice(usbDevice, usbInterface);

                    if (device != null) {
                        remaining.remove(device);
                        devicesN.add(device);
                        continue;
                    }

                    if (requestPermission) {
                        if (!addUnknownDevicesInsteadNormalRequest) {
                            // The slot is checked only against connections from before this scan;
                            // connections created earlier in this same scan are in devicesN, not
                            // devices.
                            int id = nextFreeId(usbDevice, usbInterface, devices);
                            // The first check that matches picks the driver, so the order matters.
                            // These isSupported calls see only the device, so every interface of a
                            // matching device gets its own instance of the same driver class; the
                            // Xbox checks further down also look at the interface.
                            if (BerwayDriver.isSupported(usbDevice)) {
                                if (ensurePermission(usbDevice)) {
                                    device = new BerwayDriver(usbDevice, usbInterface, id, this);
                                }
                            } else if (Bm0523Driver.isSupported(usbDevice)) {
                                if (ensurePermission(usbDevice)) {
                                    device = new Bm0523Driver(usbDevice, usbInterface, id, this);
                                }
                            } else if (DrrijDriver.isSupported(usbDevice)) {
                                if (ensurePermission(usbDevice)) {
                                    device = new DrrijDriver(usbDevice, usbInterface, id, this);
                                }
                            } else {
                                FirestDriver.isSupported();
                                if (Gb10a0Driver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new Gb10a0Driver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (GrasDriver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new GrasDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (HoriPadDriver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new HoriPadDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (HuijDriver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new HuijDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (LoruDriver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new LoruDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (TruspredDriver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new TruspredDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (NvidiaDriver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new NvidiaDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (Pxn8Driver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new Pxn8Driver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (P3guiDriver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new P3guiDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (Ps3Driver.isSupported(usbDevice)) {
                                    // The accelerometer setting is read when the driver is built,
                                    // so a change affects only PS3 connections made by later
                                    // scans.
                                    boolean hasAccelerometer = AppSettings.getBoolean2("setup_gamepad_accelerometer_enable", false);

                                    if (ensurePermission(usbDevice)) {
                                        UsbConnection ps3Driver = new Ps3Driver(usbDevice, usbInterface, id, hasAccelerometer, this);
                                        device = ps3Driver;
                                    }
                                } else if (Sai580Driver.isSupported(usbDevice)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new Sai580Driver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (Xbox360Driver.isSupportedInterface(usbDevice, usbInterface)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new Xbox360Driver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (Xbox360WirelessDriver.isSupportedInterface(usbDevice, usbInterface)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new Xbox360WirelessDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else if (XboxDriver.isSupportedInterface(usbDevice, usbInterface)) {
                                    if (ensurePermission(usbDevice)) {
                                        device = new XboxDriver(usbDevice, usbInterface, id, this);
                                    }
                                } else {
                                    // No driver matches, so the interface is left out and not
                                    // reported.
                                    device = null;
                                }
                            }

                        } else {
                            boolean shouldAdd = false;
                            // Only interfaces with an interrupt or bulk IN endpoint qualify.
                            if (hasInputEndpoint(usbInterface)) {
                                // Device class 0 leaves the class to each interface; interface
                                // class 3 is HID and protocol 0 rules out boot keyboards and mice,
                                // so such an interface is accepted whatever its vendor.
                                if (usbDevice.getDeviceClass() == 0 && usbInterface.getInterfaceClass() == 3 && usbInterface.getInterfaceProtocol() == 0) {
                                    shouldAdd = true;
                                } else {
                                    int vid = usbDevice.getVendorId();
                                    int pid = usbDevice.getProductId();

                                    if (supportedDevices.containsKey(vid)) {
                                        Set<Integer> supportedPid = supportedDevices.get(vid);

                                        shouldAdd = supportedPid == null || supportedPid.contains(pid);
                                    }
                                }
                            }

                            if (shouldAdd) {
                                if (ensurePermission(usbDevice)) {
                                    // The id comes from the clock truncated to int, not from
                                    // nextFreeId, so raw debug devices do not use the 0 to 31 slot
                                    // range.
                                    device = new RawReportDriver(usbDevice, usbInterface, (int) System.currentTimeMillis(), this);

                                    Toasts.showToastMessage("TKM USB/OTG add debug device " + device.getProfile());
                                }
                            }
                        }

                        // If connect throws, the catch below skips the adds, so the driver is
                        // neither reported nor kept in devicesN.
                        if (device != null) {
                            device.connect();
                            added.add(device.getProfile());
                            devicesN.add(device);
                        }
                    }
                } catch (UsbDeviceException e) {
                    // interface skipped
                } catch (Exception e) {
                    // Other exceptions show their message. In both cases the loop goes on with the
                    // next interface, and interfaces already placed in devicesN are unaffected.
                    Toasts.showToastMessage("TKM USB/OTG  add device failed  " + e.getMessage());

                }
            }
        }

        Collection<InputSource2> notUseds = new HashSet<>();
        // Connections that no interface matched are disconnected and reported as removed.
        for (UsbConnection usbDriver : remaining) {
            usbDriver.disconnect();
            notUseds.add(usbDriver.getProfile());
        }

        // Assigned as a new set object, so iterators from deviceIterator keep walking the old set.
        devices = devicesN;
        // Cleared before the listener call, but lastScanTime still keeps isBusy true for the rest
        // of the window.
        scanning = false;
        // added holds only the connections opened in this scan, and notUseds only the ones just
        // disconnected; either set may be empty.
        deviceListener.onChangeSet(added, notUseds, this);
    }

    /**
     * Tries slots 0 to 31 and returns the first one whose UsbGamepad.buildId label no existing
     * profile uses; for example, with the labels for 0 and 1 taken it returns 2. If all 32 are
     * taken it returns 32.
     */
    private static int nextFreeId(UsbDevice usbDevice, UsbInterface usbInterface, Collection<UsbConnection> allElements) {
        int nextId = 0;
        while (nextId < 32) {
            String id = UsbGamepad.buildId(usbDevice, usbInterface, nextId);
            boolean existsElement = false;
            for (UsbConnection element : allElements) {
                if (element.getProfile().getLabel().equals(id)) {
                    existsElement = true;
                    break;
                }
            }

            if (!existsElement) {
                return nextId;
            }
            nextId++;
        }
        return nextId;
    }

    /**
     * Returns true at the first interrupt or bulk endpoint whose direction is 0x80, the USB IN
     * direction; an interface with no endpoints returns false.
     */
    private static boolean hasInputEndpoint(UsbInterface usbInterface) {
        boolean supported = false;

        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint point = usbInterface.getEndpoint(i);

            if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && point.getDirection() == 0x80) {
                supported = true;
                break;
            } else if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && point.getDirection() == 0x80) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Searches devices one by one and returns null when nothing matches; both scan and
     * removeDevice rely on this lookup.
     */
    private UsbConnection findDevice(UsbDevice usbDevice, UsbInterface usbInterface) {
        UsbConnection exists = null;
        for (UsbConnection device : devices) {
            if (usbDevice.getDeviceId() == device.getDevice().getDeviceId() && usbInterface.getId() == device.getUsbInterface().getId()) {
                exists = device;
                break;
            }
        }
        return exists;
    }

    /**
     * Busy while a scan runs or for retryDelay ms after one started; for example, a scan at
     * t=10000 blocks a call at 13000 (3000 < 5000) but not one at 15000.
     */
    public final boolean isBusy() {
        return scanning || System.currentTimeMillis() - lastScanTime < retryDelay;
    }

    // Other names callers use for scan and isBusy.
    public final void startDiscovery(boolean requestPermission) {
        scan(requestPermission);
    }

    public final boolean isDiscovering() {
        return isBusy();
    }

    private boolean isRunning() {
        for (UsbConnection device : devices) {
            if (device.isOpen()) {
                return true;
            }
        }
        return true;
    }

    /**
     * Sets a 5000 ms timeout on every connection; resume replaces it with the engine delay.
     */
    public final synchronized void pause() {
        isRunning();

        for (UsbConnection device : devices) {
            device.setTimeout(5000);
        }
    }

    /**
     * Returns a new list holding the connections that are RawReportDriver instances; changing the
     * list does not touch devices.
     */
    public final List<RawReportDriver> getDevices() {
        List<RawReportDriver> devices2 = new ArrayList<>();
        for (UsbConnection device : devices) {
            if (device instanceof RawReportDriver) {
                devices2.add((RawReportDriver) device);
            }
        }
        return devices2;
    }

    /**
     * Appends to sb and returns its whole content, including anything the caller put there before.
     * "Connected" lists the current connections with their keys and axes, while "Detected" lists
     * everything UsbManager reports, even when the USB setting makes scan ignore those devices.
     */
    public final String dump(StringBuilder sb) {
        sb.append("\n\t USB");
        sb.append("\n----------------------------------------------------\n");

        sb.append("\n_ Connected _________\n");
        for (UsbConnection usbDevice : devices) {
            UsbGamepad usbGamepad = usbDevice.getProfile();
            sb.append("\n\t");
            sb.append(usbGamepad).append("\n");
            sb.append("\t id=").append(usbGamepad.getName()).append("]\n");
            DeviceDumper.dumpKeys(usbGamepad, sb);
            DeviceDumper.dumpAxes(usbGamepad, sb);
            DeviceDumper.dumpMultiTouchAxes(usbGamepad, sb);
        }
        sb.append("\n");

        sb.append("\n_ Detected __________\n");
        // Prints vendor and product ids in hex, then every interface with its endpoints.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            sb.append("UsbDevice[");
            sb.append(RampGenerator.toHexString(usbDevice.getVendorId()) + ":" + RampGenerator.toHexString(usbDevice.getProductId()));
            sb.append(", id=" + usbDevice.getDeviceId());
            sb.append(", nam=" + usbDevice.getDeviceName());
            sb.append(", prot=" + usbDevice.getDeviceProtocol());
            sb.append(", scl=" + usbDevice.getDeviceSubclass());
            sb.append("]\n");
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                sb.append("\t\tUsbInterface[");
                sb.append("id=" + usbInterface.getId());
                sb.append(", cl=" + usbInterface.getInterfaceClass());
                sb.append(", scl=" + usbInterface.getInterfaceSubclass());
                sb.append(", prot=" + usbInterface.getInterfaceProtocol());
                sb.append("]\n");

                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
                    sb.append("\t\t\t\tUsbEndpoint[");
                    sb.append("type=" + usbEndpoint.getType());
                    sb.append(", dir=" + usbEndpoint.getDirection());
                    sb.append(", pack=" + usbEndpoint.getMaxPacketSize());
                    sb.append(", inte=" + usbEndpoint.getInterval());
                    sb.append(", addr=" + usbEndpoint.getAddress());
                    sb.append(", attr=" + usbEndpoint.getAttributes());
                    sb.append("]\n");
                }
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Applies EngineController.bDelay as the timeout of each connection, replacing the 5000 ms set
     * by pause.
     */
    public final synchronized void resume() {
        isRunning();

        long timeout = EngineController.bDelay;
        for (UsbConnection device : devices) {
            device.setTimeout(timeout);
        }
    }

    /**
     * Disconnects every connection but leaves it in devices; entries leave the set only through
     * scan or removeDevice.
     */
    public final synchronized void closeDevices() {
        isRunning();

        for (UsbConnection device : devices) {
            device.disconnect();
        }
    }

    /**
     * Disconnects the matching connection, drops it from devices and reports it as removed,
     * passing null for added. When nothing matches, nothing is reported.
     */
    public final synchronized void removeDevice(UsbDevice usbDevice, UsbInterface usbInterface) {
        UsbConnection exists = null;
        try {
            // Locks the set object currently held in devices, in addition to the monitor lock that
            // the synchronized method already holds.
            synchronized (devices) {
                exists = findDevice(usbDevice, usbInterface);
                if (exists != null) {
                    exists.disconnect();
                }
            }
        } catch (Exception e) {
            // disconnect failures are ignored, the device is still removed below
        } finally {
            // The finally block makes the removal and the report happen even when disconnect
            // throws.
            synchronized (devices) {
                if (exists != null) {
                    devices.remove(exists);
                    List<InputSource2> AddElements2 = new ArrayList<>();
                    AddElements2.add(exists.getProfile());
                    deviceListener.onChangeSet(null, AddElements2, this);
                }
            }
        }
    }

    /**
     * Wraps an iterator over the set that is current at the time of the call and maps each
     * connection to its profile only as it is reached.
     */
    public final Iterator<UsbGamepad> deviceIterator() {
        final Iterator<UsbConnection> devices2 = devices.iterator();
        return new Iterator<UsbGamepad>() {
            @Override
            public boolean hasNext() {
                return devices2.hasNext();
            }

            @Override
            public UsbGamepad next() {
                return devices2.next().getProfile();
            }

            @Override
            public void remove() {
                // removal is not supported
            }
        };
    }


}
