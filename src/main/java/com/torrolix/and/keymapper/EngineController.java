package com.torrolix.and.keymapper;

import android.content.BroadcastReceiver;

import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.NullEngine;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.image.ImageDevice;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.engine.device.kernel.KernelDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.kernel.VirtualInputSetup;
import com.torrolix.and.keymapper.domain.engine.device.system.InputDeviceDump;
import com.torrolix.and.keymapper.domain.engine.device.system.SensorDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.engine.net.NetManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.DeviceType;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;
import com.torrolix.and.keymapper.domain.sequencer.SequencerHolder;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class EngineController {
    public static int activeThreads;
    private final static String logTag = EngineController.class.getSimpleName();
    // Selectable delays in milliseconds, addressed by index
    public static final int[] sleepSteps = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90, 100, 250};
    /**
     * Each delay starts at sleepSteps[5] = 5 ms, matching the default index 5 used by the getters
     * and resetIndexes.
     */
    public static int cDelay = 5;
    public static int bDelay = 5;
    public static int kDelay = 5;
    public SequencerHolder mappingStore;
    BroadcastReceiver receiver;
    public VirtualInputSetup virtualDevices;
    public SensorDeviceManager gamepadManager;
    public BluetoothDeviceManager bluetoothManager;
    public KernelDeviceManager inputDevices;
    public NetManager usbListener;
    public ImageDevice touchManager;
    public UsbDeviceMonitor deviceEventManager;
    static final EngineListener defaultCallback = new NullEngine();
    EngineListener callback;
    EngineListener pendingCallback;
    InputDeviceDump deviceManager;

    Set<Integer> blockedKeys;
    private final AtomicBoolean running = new AtomicBoolean(false);

    private boolean stopRequested;

    /**
     * Returns the stored index as saved, so it may lie outside sleepSteps. Only the setters clamp.
     */
    public static int getCIndex() {
        return AppSettings.getInt("setup_engine_c_index", 5);
    }

    public static int getKIndex() {
        return AppSettings.getInt("setup_engine_k_index", 5);
    }

    public static void resetIndexes() {
        setCIndex(5);
        setBIndex(5);
        setKIndex(5);
    }

    public static void setBIndex(int index) {
        // Clamps to 0..36 before the lookup: 40 gives 250 ms, -3 gives 0 ms, 26 gives 30 ms. The
        // unclamped index is what gets saved.
        final int tmp = Math.max(0, Math.min(index, sleepSteps.length - 1));
        bDelay = sleepSteps[tmp];
        AppSettings.setInt("setup_engine_b_index", index);
    }

    public static void setCIndex(int index) {
        final int tmp = Math.max(0, Math.min(index, sleepSteps.length - 1));
        cDelay = sleepSteps[tmp];
        AppSettings.setInt("setup_engine_c_index", index);
    }

    public static void setKIndex(int index) {
        final int tmp = Math.max(0, Math.min(index, sleepSteps.length - 1));
        kDelay = sleepSteps[tmp];
        AppSettings.setInt("setup_engine_k_index", index);
    }

    /**
     * The toast shows on every change, but devices are rescanned only on detach.
     */
    final public void onUsbConfigurationChanged(final boolean attached) {
        Toasts.showToast(R.string.setup_usb_configuration_change_toast);

        if (!attached) {
            if (inputDevices != null) inputDevices.scan();
            if (deviceEventManager != null) deviceEventManager.scan(false);
        }
    }

    /**
     * Returns the current network manager or null.
     *
     * @return The current network manager or null.
     */
    final public NetManager getUsbListener() {
        return usbListener;
    }

    /**
     * Returns a List of all the available attached devices.
     *
     * @return A List of all the available attached devices.
     */
    public final List<InputSource2> getAllDevices() {
        // Builds a new snapshot on each call, in the order kernel, Bluetooth, sensor, network,
        // camera, monitored USB. A null manager adds nothing.
        final List<InputSource2> list = new ArrayList<InputSource2>();

        // Add internal managed devices
        if (inputDevices != null) {
            list.addAll(inputDevices.managedDevices);
        }

        // Add bluetooth devices
        if (bluetoothManager != null) {
            for (final Iterator<BluetoothDeviceConnection> it = bluetoothManager.getDeviceIterator(); it.hasNext(); ) {
                list.add(it.next());
            }
        }

        // Add virtual gamepads
        if (gamepadManager != null) {
            list.addAll(gamepadManager.managedSensors);
        }

        if (usbListener != null) {
            list.addAll(usbListener.servers);
        }

        // Add built-in camera
        if (touchManager != null) {
            // Camera entries come from a fresh set on each call, not from touchManager itself.
            list.addAll(ImageDevice.newDeviceSet());
        }

        // Add monitored devices
        if (deviceEventManager != null) {
            for (final Iterator<UsbGamepad> it = deviceEventManager.deviceIterator(); it.hasNext(); ) {
                list.add(it.next());
            }
        }

        return list;
    }

    public final boolean isVirtualDevicesReady() {
        return virtualDevices != null && VirtualInputSetup.isAvailable();
    }

    public final void shutdown() {
        ((KeyMapperApplication) AppHolder.application).unregisterReceiver(this.receiver);
        // Sets the stop flag, so the polling loop exits on its next pass, at most one cDelay
        // later.
        requestStop();

        if (bluetoothManager != null) {
            BluetoothDeviceManager.getContext().unregisterReceiver(bluetoothManager.stateReceiver);
            BluetoothDeviceManager.getContext().unregisterReceiver(bluetoothManager.connectionReceiver);
            bluetoothManager.disconnectAll();
            // Switch the adapter off again when Bluetooth is managed by the service
            if (bluetoothManager.enabledByService) {
                bluetoothManager.enabledByService = false;
                if (BluetoothDeviceManager.isBluetoothAvailable()
                        && AppSettings.getBoolean("setup_bluetooth_service_managed", false)) {
                    BluetoothDeviceManager.getAdapter().disable();
                }
            }
            bluetoothManager = null;
        }
        if (inputDevices != null) {
            inputDevices.interruptPolling();
            inputDevices.closeAll();
            inputDevices = null;
        }
        if (virtualDevices != null) {
            // Virtual devices are destroyed unless this setting is turned off; it defaults to
            // true.
            if (AppSettings.getBoolean("setup_close_virtual_devices_on_close", true)) {
                InputDeviceNativeDelegate.destroyMt();
                InputDeviceNativeDelegate.destroyKeyboard();
                InputDeviceNativeDelegate.destroyMouse();
                InputDeviceNativeDelegate.destroyUinputJoystick0();
                InputDeviceNativeDelegate.destroyUinputJoystick1();
                InputDeviceNativeDelegate.destroyUinputJoystick2();
                InputDeviceNativeDelegate.destroyUinputJoystick3();
            }
            // Each manager loses its owner and its field, so later stopDevices and setCallback
            // calls skip it.
            virtualDevices.owner = null;
            virtualDevices = null;
        }
        if (deviceManager != null) {
            deviceManager.context = null;
            deviceManager = null;
        }
        if (gamepadManager != null) {
            gamepadManager.deactivateAll();
            gamepadManager.context = null;
            gamepadManager = null;
        }
        if (usbListener != null) {
            usbListener.stopServer();
            usbListener.disconnectAll();
            usbListener.context = null;
            usbListener = null;
        }

        if (touchManager != null) {
            touchManager.reset();
            touchManager.context = null;
            touchManager = null;
        }

        if (deviceEventManager != null) {
            UsbDeviceMonitor.getContext().unregisterReceiver(deviceEventManager.receiver);
            deviceEventManager.closeDevices();
            deviceEventManager = null;
        }

        if (mappingStore != null) {
            mappingStore.owner = null;
            mappingStore.engine = null;
            mappingStore = null;
        }
        // Only this.callback changes here, since every manager is already null. The polling thread
        // then flushes to the no-op engine.
        setCallback(defaultCallback);
    }

    /**
     * Unlike shutdown, this keeps every manager and its registration, so polling can be started
     * again.
     */
    public final void stopDevices() {
        if (inputDevices != null) inputDevices.interruptPolling();
        if (bluetoothManager != null) bluetoothManager.pingDevices();
        if (gamepadManager != null) gamepadManager.deactivateAll();
        if (touchManager != null) touchManager.reset();
        if (usbListener != null) NetManager.init();
        if (deviceEventManager != null) deviceEventManager.pause();

        requestStop();
    }

    public final List<InputSource2> getInputSources() {
        return getAllDevices();
    }

    public final boolean isGamepadConnected() {
        return hasGamepad();
    }

    public final boolean hasGamepad() {
        // Builds the whole device list on each call.
        for (final InputSource2 device : getAllDevices()) {
            if (DeviceType.GAMEPAD.equals(device.getType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only open kernel devices are reopened. Touch devices are grabbed again after the reopen.
     */
    public static void reopenDevice(final InputSource2 device) {
        if (device instanceof KernelInputDevice) {
            final KernelInputDevice ann = (KernelInputDevice) device;

            if (ann.open) {
                InputDeviceNativeDelegate.reopenInputDevice(ann.handle);

                if (ann.touchInput) {
                    InputDeviceNativeDelegate.grabInputDevice(ann.handle);
                }
            }
        }
    }

    /**
     * Saved as comma-terminated codes: {4, 82} gives "4,82,", and null saves "" and clears the
     * field. The caller's set is kept by reference, so later changes show in the field but not in
     * the saved string.
     */
    public final void setBlockedKeys(final Set<Integer> blockedKeys) {
        final StringBuilder sb = new StringBuilder();

        if (blockedKeys != null)
            for (final Integer keyCode : blockedKeys) {
                sb.append(keyCode).append(",");
            }

        AppSettings.setString("key_block", sb.toString());

        this.blockedKeys = blockedKeys;

    }

    /**
     * Pushes the listener to each manager that exists now. Managers created later do not get it
     * from here.
     */
    public final void setCallback(final EngineListener callback) {
        this.callback = callback;
        InputSystem.writer.delegate = callback;

        if (bluetoothManager != null) {
            bluetoothManager.callback = callback;
        }
        if (inputDevices != null) {
            inputDevices.listener = callback;
        }
        if (gamepadManager != null) {
            gamepadManager.listener = callback;
        }

        if (usbListener != null) {
            usbListener.deviceRegistry = callback;
        }

        if (touchManager != null) {
            touchManager.engine = callback;
        }

        if (deviceEventManager != null) {
            deviceEventManager.deviceListener = callback;
        }

        if (mappingStore != null) {
            mappingStore.engine = callback;
        }
    }

    public final synchronized void startPolling() {
        // Allows only one polling thread at a time. running returns to false in finally, so
        // startPolling works again after the loop ends for any reason.
        if (!running.compareAndSet(false, true)) return;
        final Runnable setup = new Runnable() {
            public void run() {
                try {
                    activeThreads++;

                    stopRequested = false; // Start loop

                    while (true) {
                        if (stopRequested) {
                            return;
                        }

                        if (callback != null) {
                            callback.onFlush();
                        }

                        // Replays what network clients sent to the server on this device's outputs.
                        if (usbListener != null && usbListener.server != null) {
                            usbListener.server.getSession().update();
                        }

                        // cDelay is read on every pass, so setCIndex changes the rate without a
                        // restart. Index 0 sleeps 0 ms and loops without pause.
                        Thread.sleep(cDelay);
                    }
                } catch (ConcurrentModificationException e) {
                    // Device data changed while polling; the loop ends
                } catch (final InterruptedException e) {
                    // Polling thread interrupted; the loop ends
                } finally {
                    running.set(false);
                    activeThreads--;
                }
            }
        };

        new Thread(setup).start();
    }

    /**
     * Also clears the saved key_block string, writing only when it is non-empty. The blockedKeys
     * field keeps its value.
     */
    private synchronized void requestStop() {
        stopRequested = true;

        if (AppSettings.getString("key_block", "").length() > 0) {
            AppSettings.setString("key_block", "");
        }
    }

    /**
     * True while the polling thread runs.
     */
    public final boolean isRunning() {
        return running.get();
    }

    public final KernelDeviceManager getKernelDeviceManager() {
        return inputDevices;
    }

    /**
     * Once the editor is set up, the virtual output devices are created and the kernel devices
     * scanned.
     */
    public final void onSetupReady() {
        if (virtualDevices != null) virtualDevices.startDiscovery();
        if (inputDevices != null) inputDevices.scan();
    }

    /**
     * The poll delays with their indexes, then every device the engine holds.
     */
    public final void appendDebugInfo(final StringBuilder debugText) {
        debugText.append("\n\t Engine");
        debugText.append("\n----------------------------------------------------");
        debugText.append("\n\t\tengine_c [" + getCIndex() + "] " + cDelay);
        debugText.append("\n\t\tengine_k [" + getKIndex() + "] " + kDelay);
        debugText.append("\n\t\tengine_b [" + AppSettings.getInt("setup_engine_b_index", 5) + "] " + bDelay);
        for (final InputSource2 device : getAllDevices()) {
            debugText.append("\n\t\t").append(device.getName());
        }
    }
}
