/*
 * Bound service that owns every input-device source: kernel virtual device, native scanner,
 * Bluetooth, sensor, image, network and USB. onCreate builds the sources, and onDestroy tears them
 * down in reverse roles and nulls them. Every other method therefore skips a source whose field is
 * null. One InputEngine reference is pushed into each source through setEngine. attachEngine and
 * detachEngine swap a wrapping EngineHolder in and out. discoverDevices, refreshAllDevices and
 * pauseDevices drive the discovery and pause cycle. The tuning values and the blocked-key list are
 * persisted in shared preferences.
 */
package com.torrolix.and.keymapper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import com.torrolix.and.keymapper.util.ColorSettings;
import com.torrolix.and.keymapper.util.ProfileFileUtils;
import com.torrolix.and.keymapper.domain.model.DeviceType;
import com.torrolix.and.keymapper.domain.model.InputDevice;
import com.torrolix.and.keymapper.domain.model.KernelInputDevice;
import com.torrolix.and.keymapper.domain.model.KeyMappingProfile;
import com.torrolix.and.keymapper.domain.service.mapping.core.KeyMappingService;
import com.torrolix.and.keymapper.domain.engine.DefaultInputEngine;
import com.torrolix.and.keymapper.domain.engine.EngineHolder;
import com.torrolix.and.keymapper.domain.engine.InputEngine;
import com.torrolix.and.keymapper.domain.engine.net.NetDevices;
import com.torrolix.and.keymapper.domain.engine.device.sensor.DeviceDiscovery;
import com.torrolix.and.keymapper.domain.engine.device.sensor.SensorDevices;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDevices;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.protocol.BluetoothConstants;
import com.torrolix.and.keymapper.domain.engine.device.image.ImageDevices;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDevices;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.UsbDeviceType;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.engine.device.kernel.KernelDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.kernel.KernelDeviceScanner;
import com.torrolix.and.keymapper.ui.common.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeyMapperMonitorEngineService extends Service {
    static final String TAG = KeyMapperMonitorEngineService.class.getSimpleName();

    private final IBinder binder = new ServiceBinder(this);
	public static int engineCIndex;
    /**
     * Lookup table turned into tuning values by the stored indices, which are clamped to 0..36.
     * Index 5 gives 5, index 26 gives 30 and index 36 gives 250.
     */
    public static final int engineValues[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90, 100, 250};
	/**
	 * Starts at 5, which matches the default index 5 used when nothing is stored.
	 */
	public static int engineCValue = 5;
	public static int engineBValue = 5;
    public static int engineKValue = 5;
    /**
     * Shared fallback engine, installed at the end of onCreate and of onDestroy.
     */
    private static final InputEngine defaultEngine = new DefaultInputEngine();
    /**
     * Set by startDiscovery; while it is true, further startDiscovery calls return without
     * launching another DiscoveryTask.
     */
    final AtomicBoolean discovering = new AtomicBoolean(false);
    /**
     * Engine currently forwarded to every source; this is the EngineHolder while one is attached.
     */
    InputEngine engine;
    private KernelDeviceManager kernelDevice;
    /**
     * Set by clearKeyBlock.
     */
    boolean keyBlockPending;
    /**
     * Last set handed to storeBlockedKeys; refreshAllDevices writes it back to preferences after a
     * pause has emptied the stored string.
     */
    private Set blockedKeys;

    private DeviceDiscovery discoveryManager;
    private UsbDevices usbDevices;
    KernelDeviceScanner localDevices;
    BluetoothDevices bluetoothDevices;
    private SensorDevices sensorDevices;
    private ImageDevices imageDevices;
    private NetDevices netDevices;
    private KeyMappingService keyMappingService;
    /**
     * Engine saved by attachEngine and restored by detachEngine; non-null means a holder is
     * currently wrapping it.
     */
    private InputEngine activeEngine;
    private BroadcastReceiver usbReceiver;
    private SharedPreferences preferences;

    /**
     * Writes the engine tuning values first, showing the engine_k/b/u lines only for sources that
     * exist. It then appends each present source's own debug block, and the discovery block last.
     */
    public final void appendDebugInfo(StringBuilder debugText) {
        debugText.append("\n\t Engine");
        debugText.append("\n----------------------------------------------------");

		debugText.append("\n\t\tengine_c [" + engineCIndex + "] " + engineCValue);
        if (localDevices != null) {
            debugText.append("\n\t\tengine_k [" + KernelDeviceScanner.engineIndex + "] " + engineKValue);
        }
        if (bluetoothDevices  != null) {
            debugText.append("\n\t\tengine_b [" + BluetoothConstants.engineIndex + "] " + engineBValue);
        }
        if (usbDevices  != null) {
            debugText.append("\n\t\tengine_u [" + UsbDeviceType.engineIndex + "] " + engineBValue);
        }

		debugText.append("\n");

        if (localDevices != null) {
            localDevices.appendDebugInfo(debugText);
        }
        if (bluetoothDevices  != null) {
            bluetoothDevices.appendDebugInfo(debugText);
        }
        if (netDevices != null) {
            netDevices.appendDebugInfo(debugText);
        }
        if (sensorDevices != null) {
            sensorDevices.appendDebugInfo(debugText);
        }
        if (kernelDevice != null) {
            KernelDeviceManager.appendDebugInfo(debugText);
        }
        if (usbDevices  != null) {
            usbDevices.appendDebugInfo(debugText);
        }
        DeviceDiscovery.appendDebugInfo(debugText);
    }

    /**
     * Only the native scanner receives profiles. Its old mappings are cleared first so none
     * survive the switch, and without native input support this does nothing.
     */
    public final void applyProfile(final KeyMappingProfile keyMappingProfile, final Set dualDevices, boolean transactionalMode) {
        if (localDevices != null) {
            localDevices.clearMappings();
            localDevices.applyProfile(keyMappingProfile, dualDevices, transactionalMode);
        }
    }

    /**
     * Expects a prior attachEngine: it puts the saved engine back into every source and clears the
     * slot. Without that prior call, the saved slot is null and null is what gets forwarded.
     */
    public final void detachEngine(EngineHolder engineHolder) {
        engineHolder.delegate = null;
        setEngine(activeEngine);
        activeEngine = null;
    }

    /**
     * Wraps the current engine: the holder delegates to it and becomes the engine every source
     * sees. A second attach while one is active is ignored, so holders never nest.
     */
    public final void attachEngine(EngineHolder engineHolder) {
        if (activeEngine == null) {
            activeEngine = engine;
            engineHolder.delegate = activeEngine;
            setEngine(engineHolder);
        }
    }

    /**
     * Searches the native scanner, then Bluetooth, then network, and returns the first match.
     * Sensor, image and USB devices are not searched, and null means no match.
     */
    public final InputDevice findDevice(String deviceId) {
        InputDevice inputDevice;
        if (localDevices != null) {
            inputDevice = localDevices.findDevice(deviceId);

            if (inputDevice != null) {
                return inputDevice;
            }
        }
        if (bluetoothDevices != null) {
            inputDevice = bluetoothDevices.findDevice(deviceId);

            if (inputDevice != null) {
                return inputDevice;
            }
        }
        if (netDevices != null) {
            inputDevice = netDevices.findDevice(deviceId);

            if (inputDevice != null) {
                return inputDevice;
            }
        }

        return null;

    }

    /**
     * Serialises each key followed by a comma, so {3, 7} is stored as "3,7," in set iteration
     * order. A null or empty set stores "", and the set reference itself is kept for later
     * rewrites.
     */
    public final void storeBlockedKeys(final Set blockedKeys) {
        StringBuilder keys = new StringBuilder();
        if (blockedKeys!=null) {
            for (Object key : blockedKeys) {
                keys.append(key).append(",");
            }
        }
        ColorSettings.putString("key_block", keys.toString(), preferences);
        
        this.blockedKeys = blockedKeys;
    }

    /**
     * Empties only the persisted string and leaves blockedKeys in memory, so refreshAllDevices can
     * restore it. The write is skipped when the string is already empty.
     */
    private synchronized void clearKeyBlock() {
        keyBlockPending = true;

        if (this.preferences.getString("key_block", "").length() > 0) {
            ColorSettings.putString("key_block", "", this.preferences);
        }
    }


    /**
     * Each reader returns the stored index, or 5 when none is stored.
     */
    public static int readEngineCIndex(Context context) {
        return ColorSettings.getInt("setup_engine_c_index", 5, context);
    }

    public static int readEngineBIndex(Context context) {
        return ColorSettings.getInt("setup_engine_b_index", 5, context);
    }

    public static int readEngineKIndex(Context context) {
        return ColorSettings.getInt("setup_engine_k_index", 5, context);
    }

	/**
	 * The clamp applies only to the lookup; the raw index is what gets persisted. Index 40 yields
	 * 250 but stores 40, and -3 yields 0.
	 */
	public static void setEngineCIndex(int index, Context context) {
		int clampedIndex = Math.max(0, Math.min(index, engineValues.length-1));
		
		engineCValue = engineValues[clampedIndex];
        ColorSettings.putInt("setup_engine_c_index", index, context);
	}

	public static void setEngineBIndex(int index, Context context) {
		int clampedIndex = Math.max(0, Math.min(index, engineValues.length-1));
		
		engineBValue = engineValues[clampedIndex];

        ColorSettings.putInt("setup_engine_b_index", index, context);
	}

    public static void setEngineKIndex(int index, Context context) {
        int clampedIndex = Math.max(0, Math.min(index, engineValues.length-1));

        engineKValue = engineValues[clampedIndex];

        ColorSettings.putInt("setup_engine_k_index", index, context);
    }

    /**
     * Puts all three values back to index 5, which is value 5.
     */
    public static void resetEngineIndices(Context context) {
        setEngineCIndex(5, context);
        setEngineBIndex(5, context);
        setEngineKIndex(5, context);
    }

	/**
	 * Runs two passes. The first marks each requested, enabled source: "*" means it is still
	 * discovering and "+" means it will start. Any still-running virtual, native, Bluetooth,
	 * sensor or image source blocks the whole call with a toast. Running network or USB discovery
	 * only adds its "*" tag and does not block.
	 */
	public final void discoverDevices(boolean virtual, boolean local, boolean net, boolean bluetooth, boolean sensor, boolean image, boolean usb) {
        boolean devicePending = false;
        StringBuffer pendingDevices = new StringBuffer();

        // The virtual source is only checked for running discovery; it never adds a "+" tag.
        if (virtual && kernelDevice != null) {
            if (kernelDevice.isDiscoveryRunning()) {
                devicePending = true;
                pendingDevices.append("*VIRTUAL ");
            }
        }

        if (local && localDevices != null) {
            // Native scanning is enabled by default exactly when native input is supported.
            if (ColorSettings.getBoolean("setup_input_device_enable", ProfileFileUtils.isNativeInputSupported(false), this.preferences)) {
                if (localDevices.isScanning()) {
                    pendingDevices.append("*LOCAL ");
                    devicePending = true;
                } else {
                    pendingDevices.append("+LOCAL ");
                }
            }
        }

        if (net && netDevices != null) {
            if (ColorSettings.getBoolean("setup_net_device_enable", false, this.preferences)) {
                if (netDevices.isDiscoveryRunning()) {
                    pendingDevices.append("*NET ");
                } else {
                    pendingDevices.append("+NET ");
                }
            }
        }

        // Bluetooth counts if either the client or the server role is enabled.
        if (bluetooth && bluetoothDevices != null && (ColorSettings.isBluetoothClientEnabled(preferences) || ColorSettings.isBluetoothServerEnabled(preferences))) {

                if (BluetoothDevices.isDiscoveryRunning()) {
                    devicePending = true;
                    pendingDevices.append("*BT ");
                } else {
                    pendingDevices.append("+BT ");
                }

        }
        if (sensor && sensorDevices != null) {
            if (ColorSettings.isSensorDeviceEnabled(this.preferences)) {
                if (sensorDevices.isDiscoveryRunning()) {
                    devicePending = true;
                    pendingDevices.append("*SENSOR ");
                } else {
                    pendingDevices.append("+SENSOR ");
                }
            }

        }
        if (image && imageDevices != null) {
            if (ColorSettings.isImageDeviceEnabled(this.preferences)) {
                if (imageDevices.isDiscoveryRunning()) {
                    devicePending = true;
                    pendingDevices.append("*IMAGE ");
                } else {
                    pendingDevices.append("+IMAGE ");
                }
            }
        }

        if (usb && usbDevices != null) {
            if (ColorSettings.isUsbDeviceEnabled(preferences)) {
                if (usbDevices.isDiscoveryRunning()) {
                    pendingDevices.append("*USB ");
                } else {
                    pendingDevices.append("+USB ");
                }
            }
        }

        // When blocked, nothing is reset or started. Otherwise the tags are reported if any were
        // collected, and the engine is reset even when no source was requested.
        if (devicePending) {
            ToastUtils.showText("TKM device discovery running. Wait for a short while. " + pendingDevices.toString(), this);
        } else {
            if (pendingDevices.length() > 0) {
                ToastUtils.showText("TKM device discovery " + pendingDevices.toString(), this);
            }
            engine.reset();

            // The second pass does not re-check the enable settings for virtual, sensor, image,
            // network or USB. Those start whenever they were requested, exist and are idle.
            if (virtual && kernelDevice != null) {
                if (!kernelDevice.isDiscoveryRunning()) {
                    kernelDevice.startDiscovery();
                }
            }
            // Needs Bluetooth to be available and the client role enabled. With the adapter on it
            // calls startDiscovery(false); with it off, it calls startDiscovery(true) only if the
            // server role is also enabled. With only the server role enabled, nothing starts.
            if (bluetooth && bluetoothDevices != null && !BluetoothDevices.isDiscoveryRunning() && BluetoothDevices.isAvailable()) {
                    if (ColorSettings.isBluetoothClientEnabled(preferences)) {
                        if (BluetoothDevices.isEnabled()) {
                            bluetoothDevices.startDiscovery(false);
                        } else if (ColorSettings.isBluetoothServerEnabled(preferences)) {
                            bluetoothDevices.startDiscovery(true);
                        }
                    }
            }
            if (sensor && sensorDevices != null) {
                if (!sensorDevices.isDiscoveryRunning()) {
                    sensorDevices.startDiscovery();
                }
            }
            if (image && imageDevices != null) {
                if (!imageDevices.isDiscoveryRunning()) {
                    imageDevices.startDiscovery();
                }
            }

            if (net && netDevices != null) {
                if (!netDevices.isDiscoveryRunning()) {
                    netDevices.startDiscovery();
                }
            }
            if (local && localDevices != null) {
                if (!localDevices.isScanning()) {
                    localDevices.startScan();
                }
            }

            if (usb && usbDevices != null) {
                // USB is gated on isRefreshing here, not on the isDiscoveryRunning used in the
                // first pass.
                if (!usbDevices.isRefreshing()) {
                    usbDevices.startDiscovery(true);
                }
            }

            if (keyMappingService != null) {
                keyMappingService.refresh();
            }
        }
	}

    /**
     * Counterpart to pauseDevices. It first restores the blocked keys that clearKeyBlock emptied,
     * then launches the discovery thread, then resumes each source.
     */
    public final void refreshAllDevices() {
        storeBlockedKeys(blockedKeys);
        startDiscovery();
        if (localDevices != null) {
            localDevices.resume();
        }
        if (bluetoothDevices != null) {
            bluetoothDevices.resume();
        }
        if (sensorDevices != null) {
            sensorDevices.resume();
        }
		if (netDevices != null) {
			netDevices.resume();
		}
        if (imageDevices != null) {
            imageDevices.resume();
        }
        if (usbDevices != null) {
            usbDevices.resume();
        }
    }


	/**
	 * The toast appears on every change; the native rescan and USB rediscovery run only when the
	 * configuration goes offline.
	 */
	public final void onUsbConfigurationChange(boolean online) {
        ToastUtils.showResource(R.string.setup_usb_configuration_change_toast, this);
        if (!online) {
            if (localDevices != null) {
                localDevices.startScan();
            }
            if (usbDevices != null) {
                usbDevices.startDiscovery(false);
            }
        }
	}
	
    public final SensorDevices getSensorDevices() {
        return sensorDevices;
    }

    public final ImageDevices getImageDevices() {
        return imageDevices;
    }

    public final KernelDeviceManager getKernelDevices() {
        return kernelDevice;
    }

    public final NetDevices getNetDevices() {
        return netDevices;
    }

    /**
     * Forwards the engine to every existing source and to the mapping service; the kernel virtual
     * device is not given it.
     */
    public final void setEngine(InputEngine engine2) {
        this.engine = engine2;
	
		if (bluetoothDevices != null) {
		    bluetoothDevices.setEngine(engine2);
		}
		if (localDevices != null) {
		    localDevices.setEngine(engine2);
		}
        if (sensorDevices != null) {
            sensorDevices.setEngine(engine2);
        }
		if (netDevices != null) {
		    netDevices.setEngine(engine2);
		}

        if (imageDevices != null) {
            imageDevices.setEngine(engine2);
        }

        if (usbDevices != null) {
            usbDevices.setEngine(engine2);
        }
		if (keyMappingService != null) {
		    keyMappingService.setEngine(engine2);
		}
	}

    /**
     * Builds a new list on each call in the order native, Bluetooth, sensor, network, image, USB;
     * kernel virtual devices are not included.
     */
    public final List getAllDevices() {
        List devices = new ArrayList();
        if (localDevices != null) {
            devices.addAll(localDevices.getDevices());
        }
        if (bluetoothDevices != null) {
            Iterator iterator = bluetoothDevices.deviceIterator();
            while (iterator.hasNext()) {
                devices.add(iterator.next());
            }
        }
        if (sensorDevices != null) {
            devices.addAll(sensorDevices.getDevices());
        }
        if (netDevices != null) {
            devices.addAll(netDevices.getDevices());
        }
        if (imageDevices != null) {
            devices.addAll(ImageDevices.getDevices());
        }
        if (usbDevices  != null) {
            Iterator iterator = usbDevices.deviceIterator();
            while (iterator.hasNext()) {
                devices.add(iterator.next());
            }
        }

        return devices;
    }

    public final void touchImageDevices() {
        ImageDevices imageDevices = this.imageDevices;
    }

    public final Iterator getDeviceIterator() {
        return new DeviceIterator(this);
    }

    public final UsbDevices getUsbDevices() {
        return usbDevices;
    }
    /**
     * True only when a kernel device manager exists and the static check reports its virtual
     * device active.
     */
    public final boolean isKernelDeviceActive() {
        if (kernelDevice != null) {
            if (KernelDeviceManager.isVirtualDeviceActive()) {
                return true;
            }
        }

        return false;
    }
    /**
     * Returns on the first source that is still discovering or busy; false means every present
     * source is idle.
     */
    public final boolean isAnyDeviceActive() {
        if (kernelDevice != null) {
            if (kernelDevice.isDiscoveryRunning()) {
                return true;
            }
        }
        if (localDevices != null) {
            if (localDevices.isBusy()) {
                return true;
            }
        }
        if (netDevices != null) {
            if (netDevices.isDiscoveryRunning()) {
                return true;
            }
        }
        if (bluetoothDevices != null) {
            boolean bluetoothDeviceActive = BluetoothDevices.isDiscoveryRunning();
            if (bluetoothDeviceActive) {
                return true;
            }
        }
        if (sensorDevices != null) {
            if (sensorDevices.isBusy()) {
                return true;
            }
        }
        if (imageDevices != null) {
            if (imageDevices.isBusy()) {
                return true;
            }
        }
        if (usbDevices != null) {
            if (usbDevices.isDiscoveryRunning()) {
                return true;
            }
        }

        return false;
    }

    /**
     * After pausing every source, it also empties the persisted blocked-key list.
     */
    public final void pauseDevices() {
        String tag = TAG;
        if (localDevices != null) {
            localDevices.pause();
        }
        if (bluetoothDevices != null) {
            bluetoothDevices.pause();
        }
        if (sensorDevices != null) {
            sensorDevices.pause();
        }
        if (imageDevices != null) {
            imageDevices.pause();
        }
        if (netDevices != null) {
            NetDevices.pause();
        }
        if (usbDevices != null) {
            usbDevices.pause();
        }

        clearKeyBlock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Rebuilds the full device list on every call and stops at the first gamepad.
     */
    public final boolean hasGamepad() {
        for (InputDevice inputDevice : (List<InputDevice>) getAllDevices()) {
            if (DeviceType.GAMEPAD.equals(inputDevice.getType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Preferences are loaded first because the discovery and key-block code reads them. The kernel
     * manager and native scanner exist only with native input support, and USB only on API 12 and
     * above.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        preferences = ColorSettings.getPreferences(this);
        boolean useNativeInput = ProfileFileUtils.isNativeInputSupported(false);

		// Reads each stored index and writes it back unchanged, which fills the static tuning
		// values.
		setEngineCIndex(ColorSettings.getInt("setup_engine_c_index", 5, this), this);
		setEngineBIndex(ColorSettings.getInt("setup_engine_b_index", 5, this), this);
        setEngineKIndex(ColorSettings.getInt("setup_engine_k_index", 5, this), this);

        if (useNativeInput) {
            kernelDevice = new KernelDeviceManager(this);
            kernelDevice.init(this);
        }

        discoveryManager = new DeviceDiscovery(this);
        DeviceDiscovery.start();
        sensorDevices = new SensorDevices(this);
        sensorDevices.start();
        netDevices = new NetDevices(this);
        netDevices.start();
        bluetoothDevices = new BluetoothDevices();
        bluetoothDevices.init(this);
        bluetoothDevices.start();

        imageDevices = new ImageDevices(this);
        ImageDevices.start();

        if (useNativeInput) {
            localDevices = new KernelDeviceScanner();
            localDevices.init(this);
            localDevices.start();
        }
        if (Build.VERSION.SDK_INT >= 12) {
        usbDevices = new UsbDevices(this);
        usbDevices.start();
        }
        // Created before setEngine so that it receives the default engine along with the sources.
        keyMappingService = new KeyMappingService(this);

        // Runs after every source exists, so each one starts with the default engine.
        setEngine(defaultEngine);

        final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbReceiver = new KeyMapperUsbReceiver(this);
        // Listens only for USB detach; the receiver is unregistered in onDestroy.
        this.registerReceiver(usbReceiver, filter);
    }

	/**
	 * Both synchronized and compare-and-set, so only one DiscoveryTask thread is launched while
	 * the flag is true.
	 */
	public final synchronized void startDiscovery() {
		if (!discovering.compareAndSet(false, true)) {
			return;
		}
		
		DiscoveryTask discoveryTask = new DiscoveryTask(this);
		(new Thread(discoveryTask)).start();
	}

    /**
     * Each source is destroyed and nulled so later calls skip it. The final setEngine therefore
     * only resets the engine field, since no source is left to receive it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(usbReceiver);
        clearKeyBlock();

        if (bluetoothDevices != null) {

            bluetoothDevices.destroy();
            bluetoothDevices = null;
        }

        if (localDevices != null) {

            localDevices.destroy();
            localDevices = null;
        }

        if (kernelDevice != null) {
            kernelDevice.destroy();
            kernelDevice = null;
        }

        if (discoveryManager != null) {

            discoveryManager.destroy();
            discoveryManager = null;
        }
        if (sensorDevices != null) {

            sensorDevices.destroy();
            sensorDevices = null;
        }

        if (netDevices != null) {

            netDevices.destroy();
            netDevices = null;
        }

        if (imageDevices != null) {

            imageDevices.destroy();
            imageDevices = null;
        }


        if (usbDevices != null) {

            usbDevices.destroy();
            usbDevices = null;
        }

        if (keyMappingService != null) {

            keyMappingService.destroy();
            keyMappingService = null;
        }

        setEngine(defaultEngine);
    }

    /**
     * Acts only on kernel devices that report a need to reopen. It reopens the device by path,
     * then grabs it again if the device is marked grabbed.
     */
    public static void reopenDevice(InputDevice inputDevice) {
        if (inputDevice instanceof KernelInputDevice) {
            KernelInputDevice inputDevice1 = (KernelInputDevice) inputDevice;
            if (inputDevice1.needsReopen()) {
                InputDeviceNativeDelegate.reopenInputDevice(inputDevice1.getDevicePath());
                if (inputDevice1.isGrabbed()) {
                    InputDeviceNativeDelegate.grabInputDevice(inputDevice1.getDevicePath());
                }
            }
        }
    }
}
