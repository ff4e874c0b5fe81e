/*
 * Tracks Bluetooth input devices for the engine and attaches a driver (a DeviceReader) to each
 * one. Two broadcast receivers react to discovery and ACL events. connectDevice picks a driver
 * from a saved per-device choice, from automatic matching, or by asking the user in a dialog, and
 * then stores the new reader in connectedDevices. startScan drops readers with too many errors and
 * starts adapter discovery; devices found during discovery are collected and connected when
 * discovery finishes. Every change to the reader set is reported to callback through onChangeSet,
 * and callback is used without null checks, so it must be set before a scan starts or a receiver
 * fires.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.InputSystem;
import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.DeviceDumper;
import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.wamo.WamoProDec13Device;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.wamo.WamoProNov13Device;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.BigBenGamephoneDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.BluetoothGamepadMatcher;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.BluetoothKeyboard;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Bgp100Device;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.DebugBtDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.DebugHidDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.GametelGamepadDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.GametelKeyboardDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.GametelSppDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.IcadeDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.IdroidHidDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Ipega9017SHidDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Ipega9017SppDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Ipega9018Driver;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Ipega9025HidDriver;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Ipega9025SppDriver;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.LemonAbyDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.LemonBluetoothDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.MogaHidDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.MogaPocketDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.MogaSppDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.NykoPlaypadHid;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.NykoPlaypadSpp;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.OuyaHid;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.PhonejoyDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Wiimote;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.WamoProHidDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.WamoProSppDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.ZeemoteDriver;
import com.torrolix.and.keymapper.ui.dialog.BluetoothDeviceSelectListener;
import com.torrolix.and.keymapper.ui.dialog.BluetoothDialogCancelListener;
import com.torrolix.and.keymapper.ui.dialog.BluetoothDialogDismissListener;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BluetoothDeviceManager implements EngineManager {

    /**
     * Listener that receives reader-set changes (onChangeSet), the removeManager call after
     * discovery, and the delayed onModifiers call. Every use dereferences it directly.
     */
    public EngineListener callback;
    // The engine input the drivers write their events to (see InputSystem).
    public final EngineListener writer = InputSystem.writer;
    /**
     * Set to true only by startScan(true), and only when the adapter was off before the enable
     * attempt and reports enabled 100 ms later. Nothing in this class sets it back to false.
     */
    public boolean enabledByService;

    /**
     * Handles the start and end of adapter discovery. When discovery finishes it tries to connect
     * every device collected in discoveredDevices, toasts the outcome, starts the new readers,
     * detaches this manager from callback and empties the collected set.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                onDiscoveryStarted();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Collects the names of devices that got a reader or a driver dialog, each with a
                // leading space; for example, devices named "Pad" and "Key" produce " Pad Key",
                // which is appended to the finish message.
                StringBuilder sb2 = new StringBuilder();
                for (BluetoothDevice next : discoveredDevices) {
                    // connectDevice also returns true when it only opened the driver-choice
                    // dialog, so a device listed in the toast may not have a reader yet.
                    if (connectDevice(next)) {
                        sb2.append(" ").append(next.getName());
                    }
                }
                if (sb2.length() > 0) {
                    Toasts.showToastMessage(getContext().getString(R.string.bluetooth_discovery_finish_toast) + sb2);
                } else {
                    Toasts.showToast(R.string.bluetooth_discovery_finish_empty_toast);
                }
                // Readers created in the loop above are not started by connectDevice;
                // refreshDevices starts every reader that is not running yet.
                refreshDevices();
                callback.removeManager(BluetoothDeviceManager.this);
                // Cleared last, so the next discovery begins with an empty set; onDeviceFound
                // skips any address that is already in the set.
                discoveredDevices.clear();
            }
        }
    };

    /**
     * Devices reported during the current discovery that are waiting to be connected when
     * discovery finishes. onDeviceFound keeps one entry per address.
     */
    Set<BluetoothDevice> discoveredDevices = new HashSet<>();
    /**
     * Readers for the attached devices. connectDevice keeps at most one reader per address: it
     * refuses a device whose reader is connected and replaces a reader that is not connected.
     */
    public Set<DeviceReader> connectedDevices = new HashSet<>();

    /**
     * Handles per-device events. An intent without EXTRA_DEVICE is ignored, and so are name and
     * bond-state changes.
     */
    public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (bluetoothDevice != null) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    onDeviceFound(bluetoothDevice);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    // With this setting on, a system-level disconnect leaves the reader running.
                    // Otherwise the reader is stopped with restoreConnection set to true.
                    if (!AppSettings.getBoolean2("setup_bluetooth_ignore_system_disconnect", false)) {
                        disconnectDevice(bluetoothDevice, true);
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
                    // A requested disconnect stops the reader without asking it to restore the
                    // connection.
                    disconnectDevice(bluetoothDevice, false);
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                    // An ACL connection from an address that has no reader schedules the delayed
                    // auto-connect request.
                    DeviceReader reader2 = findDeviceByAddress(bluetoothDevice.getAddress());
                    if (reader2 == null) {
                        scheduleAutoConnect();
                    }
                } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(intent.getAction())) {
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    // Answers pairing only for devices that already have a reader. Any failure in
                    // the reflective calls below abandons the attempt silently.
                    try {
                        DeviceReader reader2 = findDeviceByAddress(bluetoothDevice.getAddress());
                        if (reader2 != null) {
                            boolean status;
                            // Tries the PIN "0000" first and falls back to "1234"; the boolean
                            // from setPin decides whether the next fallback is tried.
                            status = reader2.getConnection().setPin("0000");
                            if (!status) {
                                status = reader2.getConnection().setPin("1234");
                            }
                            // bond explicitly only when no pin was accepted
                            if (!status && !reader2.getConnection().setPin("")) {
                                BluetoothDeviceConnection connection = reader2.getConnection();
                                BluetoothDeviceConnection.findMethod(connection.device.getClass(), "createBond", null).invoke(connection.device, (Object[]) null);
                            }
                            BluetoothDeviceConnection connection2 = reader2.getConnection();
                            // Pairing confirmation is set to true through reflection on every path
                            // that reaches here, whichever PIN step succeeded.
                            connection2.device.getClass().getMethod("setPairingConfirmation", new Class[]{Boolean.TYPE}).invoke(connection2.device, new Object[]{Boolean.TRUE});
                        }
                    } catch (Exception e3) {
                        // pairing is best effort
                    }
                }
            }
        }
    };

    private boolean autoPair = true;

    /**
     * Records a newly found device once per address. With the pair-ASAP setting on, it connects
     * the device at once instead of queuing it. If the set changes during the duplicate check, the
     * exception is swallowed and the device is not recorded.
     */
    private synchronized void onDeviceFound(BluetoothDevice bluetoothDevice) {
        try {
            for (BluetoothDevice device : discoveredDevices) {
                if (device.getAddress().equals(bluetoothDevice.getAddress())) {
                    return;
                }
            }
            if (AppSettings.getBoolean2("setup_bluetooth_pair_asap", false)) {
                connectDevice(bluetoothDevice);
            } else {
                discoveredDevices.add(bluetoothDevice);
            }
        } catch (ConcurrentModificationException e) {
        }
    }

    /**
     * Does nothing unless the discovery-active setting is on. In that case it posts a
     * callback.onModifiers call to the main thread after 4000 ms, with only the second flag true.
     */
    protected final void scheduleAutoConnect() {
        if (AppSettings.getBoolean2(AppSettings.discoveryActiveKey, false)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    callback.onModifiers(false, true, false, false, false, false, false);
                }
            }, 4000);
        }
    }

    /**
     * Attaches a driver to the device and returns true if a reader was created or the driver
     * dialog was shown. It returns false if the device already has a connected reader, if the
     * saved choice is "NONE", if nothing marks the device as a possible gamepad, if the
     * application is not ready, or if an exception occurs. It holds both the manager lock and the
     * connectedDevices lock; the nested disconnectDevice call takes the same locks again, which
     * Java allows on the same thread.
     */
    public final synchronized boolean connectDevice(BluetoothDevice bluetoothDevice) {
        boolean result = false;
        try {
            synchronized (connectedDevices) {
                // an existing reader that is not connected is disconnected and dropped
                DeviceReader reader = findDeviceByAddress(bluetoothDevice.getAddress());
                if (reader != null) {
                    if (reader.isConnected()) {
                        return false;
                    }
                    disconnectDevice(reader.getConnection().device, false);
                    reader = null;
                }
                // BluetoothClass.toString gives the class value in hexadecimal, and the fallback
                // check below compares this string against fixed hex strings.
                String bluetoothClass = bluetoothDevice.getBluetoothClass().toString();
                // The connection receives the first index that no existing reader's label uses for
                // this device.
                BluetoothDeviceConnection connection = new BluetoothDeviceConnection(bluetoothDevice, findUnusedIndex(bluetoothDevice));
                // The result is a driver class, or String.class when the saved choice is "NONE",
                // or null when no driver is known. String.class matches no branch below, so the
                // reader stays null and the method returns false.
                Class<?> driverClass = resolveDriverClass(bluetoothDevice);

                if (Bgp100Device.class.equals(driverClass)) {
                    reader = new Bgp100Device(connection, this);
                } else if (IcadeDevice.class.equals(driverClass)) {
                    reader = new IcadeDevice(connection, this);
                } else if (GametelGamepadDevice.class.equals(driverClass)) {
                    reader = new GametelGamepadDevice(connection, this);
                } else if (GametelKeyboardDevice.class.equals(driverClass)) {
                    reader = new GametelKeyboardDevice(connection, this);
                } else if (GametelSppDevice.class.equals(driverClass)) {
                    reader = new GametelSppDevice(connection, this);
                } else if (IdroidHidDevice.class.equals(driverClass)) {
                    reader = new IdroidHidDevice(connection, this);
                } else if (Ipega9017SHidDevice.class.equals(driverClass)) {
                    reader = new Ipega9017SHidDevice(connection, this);
                } else if (Ipega9017SppDevice.class.equals(driverClass)) {
                    reader = new Ipega9017SppDevice(connection, this);
                } else if (Ipega9018Driver.class.equals(driverClass)) {
                    reader = new Ipega9018Driver(connection, this);
                } else if (BigBenGamephoneDevice.class.equals(driverClass)) {
                    reader = new BigBenGamephoneDevice(connection, this);
                } else if (Ipega9025HidDriver.class.equals(driverClass)) {
                    reader = new Ipega9025HidDriver(connection, this);
                } else if (Ipega9025SppDriver.class.equals(driverClass)) {
                    reader = new Ipega9025SppDriver(connection, this);
                } else if (BluetoothKeyboard.class.equals(driverClass)) {
                    reader = new BluetoothKeyboard(connection, this);
                } else if (LemonAbyDevice.class.equals(driverClass)) {
                    reader = new LemonAbyDevice(connection, this);
                } else if (LemonBluetoothDevice.class.equals(driverClass)) {
                    reader = new LemonBluetoothDevice(connection, this);
                } else if (MogaPocketDevice.class.equals(driverClass)) {
                    reader = new MogaPocketDevice(connection, this);
                } else if (MogaSppDevice.class.equals(driverClass)) {
                    // The Moga SPP driver receives the misc-tweaks setting, which defaults to off.
                    boolean miscTweaks = AppSettings.getBoolean2("setup_gamepad_misc_tweaks", false);
                    reader = new MogaSppDevice(connection, this, miscTweaks);
                } else if (MogaHidDevice.class.equals(driverClass)) {
                    reader = new MogaHidDevice(connection, this);
                } else if (Wiimote.class.equals(driverClass)) {
                    // Wiimote options come from settings: the accelerometer defaults to off, IR to
                    // on and separate buttons to off.
                    boolean useAccelerometer = AppSettings.getBoolean2("setup_gamepad_accelerometer_enable", false);
                    boolean irEnabled = AppSettings.getBoolean2("setup_wiimote_ir_enable", true);
                    boolean splitTriggers = AppSettings.getBoolean2("setup_wiimote_separate_buttons", false);
                    reader = new Wiimote(connection, this, useAccelerometer, irEnabled, splitTriggers);
                } else if (NykoPlaypadHid.class.equals(driverClass)) {
                    reader = new NykoPlaypadHid(connection, this);
                } else if (NykoPlaypadSpp.class.equals(driverClass)) {
                    reader = new NykoPlaypadSpp(connection, this);
                } else if (OuyaHid.class.equals(driverClass)) {
                    reader = new OuyaHid(connection, this);
                } else if (PhonejoyDevice.class.equals(driverClass)) {
                    reader = new PhonejoyDevice(connection, this);
                } else if (WamoProSppDevice.class.equals(driverClass)) {
                    reader = new WamoProSppDevice(connection, this);
                } else if (WamoProNov13Device.class.equals(driverClass)) {
                    reader = new WamoProNov13Device(connection, this);
                } else if (WamoProDec13Device.class.equals(driverClass)) {
                    reader = new WamoProDec13Device(connection, this);
                } else if (WamoProHidDevice.class.equals(driverClass)) {
                    reader = new WamoProHidDevice(connection, this);
                } else if (ZeemoteDriver.class.equals(driverClass)) {
                    reader = new ZeemoteDriver(connection, this);
                } else if (DebugBtDevice.class.equals(driverClass)) {
                    reader = new DebugBtDevice(connection, this);
                } else if (DebugHidDevice.class.equals(driverClass)) {
                    reader = new DebugHidDevice(connection, this);
                } else if (driverClass == null) {
                    // The lowercased name becomes empty when the device has no name, so the
                    // contains checks below simply fail instead of throwing.
                    String lowerName = bluetoothDevice.getName() != null ? bluetoothDevice.getName().toLowerCase(Locale.US) : null;
                    if (lowerName == null) {
                        lowerName = "";
                    }
                    boolean hidMode = AppSettings.isBluetoothL2capEnabled();
                    boolean possibleGamepad = true;
                    // If any of these matchers accepts the device, it counts as a possible gamepad
                    // outright. For example, when automatic management is turned off, a recognised
                    // controller still reaches the driver dialog.
                    if (!Bgp100Device.isBgp100(bluetoothDevice) && !GametelGamepadDevice.isGametelGamepad(bluetoothDevice, hidMode) && !GametelKeyboardDevice.isGametelKeyboard(bluetoothDevice, hidMode) && !GametelSppDevice.isGametelSpp(bluetoothDevice) && !IcadeDevice.isIcade(bluetoothDevice, hidMode) && !IdroidHidDevice.matchesIdroidConnection(bluetoothDevice, hidMode) && !Ipega9017SHidDevice.matchesIpegaController(bluetoothDevice, hidMode) && !Ipega9017SppDevice.matchesIpegaSpp(bluetoothDevice) && !Ipega9018Driver.isMatchingDevice(bluetoothDevice, hidMode) && !Ipega9025HidDriver.isMatchingDevice(bluetoothDevice, hidMode) && !Ipega9025SppDriver.isMatchingDevice(bluetoothDevice) && !MogaPocketDevice.isMogaPocket(bluetoothDevice) && !MogaSppDevice.isMogaSpp(bluetoothDevice) && !MogaHidDevice.isHidDevice(bluetoothDevice, hidMode) && !Wiimote.isMatchingDevice(bluetoothDevice, hidMode) && !NykoPlaypadHid.matchesDevice(bluetoothDevice, hidMode) && !OuyaHid.matchesDevice(bluetoothDevice, hidMode) && !PhonejoyDevice.isPhonejoyDevice(bluetoothDevice) && !WamoProSppDevice.isWamoSppDevice(bluetoothDevice)) {
                        // the Wamo Pro matchers are evaluated but do not decide the outcome
                        WamoProNov13Device.accepts(bluetoothDevice);
                        WamoProDec13Device.accepts(bluetoothDevice);
                        // Otherwise the device passes if it is a Wamo Pro HID or Zeemote device,
                        // or if its class string is "1f00" or "3f00". With hidMode on, it also
                        // passes if its name contains "pad", "key" or "mouse", or its class string
                        // is "2540", "2504" or "2580". For example, "GamePad X" becomes "gamepad
                        // x", which passes only when hidMode is on.
                        possibleGamepad = WamoProHidDevice.isWamoHidDevice(bluetoothDevice, hidMode) || ZeemoteDriver.isZeemote(bluetoothDevice) || (hidMode && (lowerName.contains("pad") || lowerName.contains("key") || lowerName.contains("mouse"))) || bluetoothClass.equals("1f00") || bluetoothClass.equals("3f00") || (hidMode && (bluetoothClass.equals("2540") || bluetoothClass.equals("2504") || bluetoothClass.equals("2580")));
                    }
                    if (!possibleGamepad) {
                        result = false;
                    } else if (((KeyMapperApplication) getContext()).isReady()) {
                        // The entries are the same strings resolveDriverClass compares against a
                        // saved choice. "NONE" is first, and resolveDriverClass maps it to
                        // String.class.
                        List<String> driverNames = new ArrayList<>();
                        driverNames.add("NONE");
                        // With L2CAP off, the list leaves out every driver whose matcher takes the
                        // hidMode flag. The two debug drivers are added after the if/else in both
                        // cases.
                        if (AppSettings.isBluetoothL2capEnabled()) {
                            driverNames.add("BGP 100");
                            driverNames.add(BigBenGamephoneDevice.deviceName);
                            driverNames.add(GametelGamepadDevice.deviceName);
                            driverNames.add(GametelKeyboardDevice.deviceName);
                            driverNames.add(GametelSppDevice.deviceName);
                            driverNames.add(IcadeDevice.deviceName);
                            driverNames.add(IdroidHidDevice.deviceName);
                            driverNames.add(Ipega9017SHidDevice.deviceName);
                            driverNames.add(Ipega9017SppDevice.deviceName);
                            driverNames.add(Ipega9018Driver.deviceName);
                            driverNames.add(Ipega9025HidDriver.deviceName);
                            driverNames.add(Ipega9025SppDriver.deviceName);
                            driverNames.add(BluetoothKeyboard.keyboardName);
                            driverNames.add(LemonAbyDevice.NAME);
                            driverNames.add(LemonBluetoothDevice.deviceName);
                            driverNames.add(MogaPocketDevice.DEVICE_NAME);
                            driverNames.add(MogaSppDevice.DEVICE_NAME);
                            driverNames.add(MogaHidDevice.DEVICE_NAME);
                            driverNames.add(NykoPlaypadHid.deviceName);
                            driverNames.add("Wiimote");
                            driverNames.add(OuyaHid.deviceName);
                            driverNames.add(PhonejoyDevice.NAME);
                            driverNames.add(WamoProHidDevice.NAME);
                            driverNames.add(WamoProSppDevice.NAME);
                            driverNames.add(WamoProNov13Device.deviceName);
                            driverNames.add(WamoProDec13Device.deviceName);
                            driverNames.add(ZeemoteDriver.deviceName);
                        } else {
                            driverNames.add("BGP 100");
                            driverNames.add(GametelSppDevice.deviceName);
                            driverNames.add(Ipega9017SppDevice.deviceName);
                            driverNames.add(Ipega9025SppDriver.deviceName);
                            driverNames.add(BluetoothKeyboard.keyboardName);
                            driverNames.add(LemonBluetoothDevice.deviceName);
                            driverNames.add(MogaPocketDevice.DEVICE_NAME);
                            driverNames.add(MogaSppDevice.DEVICE_NAME);
                            driverNames.add(PhonejoyDevice.NAME);
                            driverNames.add(WamoProSppDevice.NAME);
                            driverNames.add(WamoProNov13Device.deviceName);
                            driverNames.add(WamoProDec13Device.deviceName);
                            driverNames.add(ZeemoteDriver.deviceName);
                        }
                        driverNames.add(DebugBtDevice.debugLabel);
                        driverNames.add(DebugHidDevice.deviceName);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setIcon(R.drawable.logo);
                        builder.setTitle(
                                "New BT: "
                                        + bluetoothDevice.getAddress()
                                        + " "
                                        + (bluetoothDevice.getName() != null ? bluetoothDevice.getName() : "Unknown")
                        );
                        ListView listView = new ListView(getContext());
                        // 1 is ListView.CHOICE_MODE_SINGLE, so the list works as single-choice
                        // radio rows.
                        listView.setChoiceMode(1);
                        listView.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_single_choice, driverNames));
                        builder.setView(listView);
                        builder.setMessage(
                                "Choose driver for  "
                                        + (bluetoothDevice.getName() != null ? bluetoothDevice.getName() : "Unknown")
                                        + " \n MAC: "
                                        + bluetoothDevice.getAddress()
                                        + " \n").setCancelable(true);
                        builder.setOnCancelListener(new BluetoothDialogCancelListener())
                                .setNegativeButton(R.string.general_cancel, new BluetoothDialogDismissListener())
                                .setPositiveButton(R.string.general_apply, new BluetoothDeviceSelectListener(listView, bluetoothDevice, this));
                        // result is true as soon as the dialog is shown, even though no reader
                        // exists yet for this device.
                        Dialogs.showBuilder(builder, true);
                        result = true;
                    } else {
                        result = false;
                    }
                }
                // This is the only place connectDevice adds a reader, and the reader is not
                // started here.
                if (reader != null) {
                    result = true;
                    connectedDevices.add(reader);
                }
                return result;
            }
        } catch (Exception e) {
            // Clean-up after any exception: an existing reader for the address is stopped and
            // removed, or the auto-connect is scheduled. The result returned is the value set
            // before the failure.
            disconnectDevice(bluetoothDevice, false);
            return result;
        }
    }

    /**
     * With lowPriority true, it first tries to enable the adapter and waits 100 ms. In every case,
     * if discovery is not already running, it drops readers that report too many errors, reports
     * them to callback, and starts discovery. Results arrive through the two receivers.
     */
    public final synchronized void startScan(boolean lowPriority) {
        if (lowPriority) {
            boolean fromStart = isBluetoothEnabled();
            try {
                if (isBluetoothAvailable()) {
                    getAdapter().enable();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                Toasts.showToastMessage("TKM Bluetooth enable failed " + e.getLocalizedMessage());
            }
            // Checked only 100 ms after the enable call, so an adapter that takes longer to switch
            // on leaves enabledByService false.
            if (!fromStart && isBluetoothEnabled()) {
                enabledByService = true;
            }
        }
        if (!isDiscovering()) {
            // The loop works on a copy so readers can be removed from connectedDevices while
            // iterating. callback is told even when the list of dead devices is empty.
            List<DeviceReader> stateCopy = new ArrayList<>(connectedDevices);
            List<InputSource2> deadDevices = new ArrayList<InputSource2>();
            for (DeviceReader reader : stateCopy) {
                if (reader.hasTooManyErrors()) {
                    deadDevices.add(reader.getConnection());
                    connectedDevices.remove(reader);
                }
            }
            callback.onChangeSet(null, deadDevices, this);
            getAdapter().startDiscovery();
        }
    }

    // Another name callers use for startScan.
    public final void startDiscovery(boolean enableFirst) {
        startScan(enableFirst);
    }

    /**
     * Cancels a running adapter discovery, so devices are looked for again from the start.
     */
    public static void resetDiscovery() {
        // isDiscovering already checks that an adapter exists, so this is a no-op on devices
        // without Bluetooth.
        if (isDiscovering()) {
            getAdapter().cancelDiscovery();
        }
    }

    protected final synchronized void onDiscoveryStarted() {
    }

    /**
     * If the set changes during the scan, the lookup is retried once; a second
     * ConcurrentModificationException reaches the caller.
     */
    private DeviceReader findDeviceByAddress(String address) {
        try {
            return lookupDeviceByAddress(address);
        } catch (ConcurrentModificationException e) {
            return lookupDeviceByAddress(address);
        }
    }

    /**
     * Linear search that returns the first reader whose device address equals the argument, or
     * null when none does.
     */
    private DeviceReader lookupDeviceByAddress(String address) {
        DeviceReader result = null;
        Iterator<DeviceReader> it = connectedDevices.iterator();
        while (true) {
            if (it.hasNext()) {
                DeviceReader reader = it.next();
                if (reader.getConnection().device.getAddress().equals(address)) {
                    result = reader;
                    break;
                }
            } else {
                break;
            }
        }
        return result;
    }

    public static BluetoothAdapter getAdapter() {
        // getDefaultAdapter returns null when the device has no Bluetooth, and
        // isBluetoothAvailable relies on that.
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static Context getContext() {
        return (KeyMapperApplication) AppHolder.application;
    }

    /**
     * Returns the smallest id from 0 to 31 whose label from BluetoothDeviceConnection.deviceLabel
     * matches no existing reader's label. For example, if ids 0 and 1 are in use, it returns 2. If
     * all 32 are taken, it returns 32.
     */
    private int findUnusedIndex(BluetoothDevice bluetoothDevice) {
        int id;
        id = 0;
        while (id < 32) {
            boolean duplicate = false;
            String deviceId = BluetoothDeviceConnection.deviceLabel(bluetoothDevice, id);
            Iterator<DeviceReader> it = connectedDevices.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (it.next().getConnection().getLabel().equals(deviceId)) {
                        duplicate = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!duplicate) {
                return id;
            }
            id++;
        }
        return id;
    }

    /**
     * Resolution order: first the driver name saved for this address and class string, then, if
     * the auto-manager setting is on, automatic detection. A saved name that matches no known
     * driver falls through to detection. The result is null when nothing applies.
     */
    private static Class<?> resolveDriverClass(BluetoothDevice bluetoothDevice) {
        Class<?> driverClass;
        String bluetoothDriver = AppSettings.getBluetoothDevice(bluetoothDevice.getAddress(), bluetoothDevice.getBluetoothClass().toString());
        if (bluetoothDriver != null) {
            if ("NONE".equals(bluetoothDriver)) {
                // String.class serves as the "no driver" marker, distinct from null, which means
                // unknown. connectDevice creates no reader and shows no dialog for it.
                return String.class;
            }
            if ("BGP 100".equals(bluetoothDriver)) {
                return Bgp100Device.class;
            }
            if (GametelGamepadDevice.deviceName.equals(bluetoothDriver)) {
                return GametelGamepadDevice.class;
            }
            if (GametelKeyboardDevice.deviceName.equals(bluetoothDriver)) {
                return GametelKeyboardDevice.class;
            }
            if (GametelSppDevice.deviceName.equals(bluetoothDriver)) {
                return GametelSppDevice.class;
            }
            if (IcadeDevice.deviceName.equals(bluetoothDriver)) {
                return IcadeDevice.class;
            }
            if (IdroidHidDevice.deviceName.equals(bluetoothDriver)) {
                return IdroidHidDevice.class;
            }
            if (Ipega9017SHidDevice.deviceName.equals(bluetoothDriver)) {
                return Ipega9017SHidDevice.class;
            }
            if (Ipega9017SppDevice.deviceName.equals(bluetoothDriver)) {
                return Ipega9017SppDevice.class;
            }
            if (Ipega9018Driver.deviceName.equals(bluetoothDriver)) {
                return Ipega9018Driver.class;
            }
            // Both Ipega 9025 HID names map to the same driver class; detectDriverName returns the
            // second name when the misc-tweaks setting is on.
            if (Ipega9025HidDriver.deviceName.equals(bluetoothDriver) || Ipega9025HidDriver.fwswapDeviceName.equals(bluetoothDriver)) {
                return Ipega9025HidDriver.class;
            }
            if (Ipega9025SppDriver.deviceName.equals(bluetoothDriver)) {
                return Ipega9025SppDriver.class;
            }
            if (BigBenGamephoneDevice.deviceName.equals(bluetoothDriver)) {
                return BigBenGamephoneDevice.class;
            }
            if (BluetoothKeyboard.keyboardName.equals(bluetoothDriver)) {
                return BluetoothKeyboard.class;
            }
            if (LemonAbyDevice.NAME.equals(bluetoothDriver)) {
                return LemonAbyDevice.class;
            }
            if (LemonBluetoothDevice.deviceName.equals(bluetoothDriver)) {
                return LemonBluetoothDevice.class;
            }
            if (MogaPocketDevice.DEVICE_NAME.equals(bluetoothDriver)) {
                return MogaPocketDevice.class;
            }
            if (MogaSppDevice.DEVICE_NAME.equals(bluetoothDriver)) {
                return MogaSppDevice.class;
            }
            if (MogaHidDevice.DEVICE_NAME.equals(bluetoothDriver)) {
                return MogaHidDevice.class;
            }
            if ("Wiimote".equals(bluetoothDriver)) {
                return Wiimote.class;
            }
            if (OuyaHid.deviceName.equals(bluetoothDriver)) {
                return OuyaHid.class;
            }
            if (PhonejoyDevice.NAME.equals(bluetoothDriver)) {
                return PhonejoyDevice.class;
            }
            if (WamoProHidDevice.NAME.equals(bluetoothDriver)) {
                return WamoProHidDevice.class;
            }
            if (WamoProSppDevice.NAME.equals(bluetoothDriver)) {
                return WamoProSppDevice.class;
            }
            if (WamoProNov13Device.deviceName.equals(bluetoothDriver)) {
                return WamoProNov13Device.class;
            }
            if (WamoProDec13Device.deviceName.equals(bluetoothDriver)) {
                return WamoProDec13Device.class;
            }
            if (ZeemoteDriver.deviceName.equals(bluetoothDriver)) {
                return ZeemoteDriver.class;
            }
            if (DebugBtDevice.debugLabel.equals(bluetoothDriver)) {
                return DebugBtDevice.class;
            }
            if (DebugHidDevice.deviceName.equals(bluetoothDriver)) {
                return DebugHidDevice.class;
            }
        }
        String deviceName = bluetoothDevice.getName();
        // While the name is null, it re-reads the name up to five times, sleeping 100 ms after
        // each read, so the calling thread can be held for about half a second.
        for (int attempts = 5; deviceName == null && attempts > 0; attempts--) {
            deviceName = bluetoothDevice.getName();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (AppSettings.getBoolean2("setup_bluetooth_automanager_enable", true)) {
            boolean autoManageionEnabled = AppSettings.isBluetoothL2capEnabled();
            // Detection respects the L2CAP setting. If nothing matches under that setting but a
            // match would be found with HID allowed, the user is told that the device was skipped
            // because L2CAP is off.
            driverClass = detectDriverClass(bluetoothDevice, autoManageionEnabled);
            if (driverClass == null && detectDriverClass(bluetoothDevice, true) != null) {
                Toasts.showToastMessage("TKM Bluetooth L2Cap is disabled ignoring: " + bluetoothDevice.getName() + "[" + bluetoothDevice.getAddress() + "]");
            }
        } else {
            driverClass = null;
        }
        return driverClass;
    }

    /**
     * The first matcher that accepts the device decides the driver, so the order matters when
     * several matchers accept the same device. Zeemote is the last fallback, and null means no
     * driver matched. hidAllowed is passed only to the matchers that take it.
     */
    private static Class<?> detectDriverClass(BluetoothDevice btDevice, boolean hidAllowed) {
        Class<?> resultClass;
        if (Ipega9017SHidDevice.matchesIpegaController(btDevice, hidAllowed)) {
            resultClass = Ipega9017SHidDevice.class;
        } else if (Ipega9017SppDevice.matchesIpegaSpp(btDevice)) {
            resultClass = Ipega9017SppDevice.class;
        } else if (Ipega9025HidDriver.isMatchingDevice(btDevice, hidAllowed)) {
            resultClass = Ipega9025HidDriver.class;
        } else if (Ipega9025SppDriver.isMatchingDevice(btDevice)) {
            resultClass = Ipega9025SppDriver.class;
        } else if (BigBenGamephoneDevice.isBigBen(btDevice, hidAllowed)) {
            resultClass = BigBenGamephoneDevice.class;
        } else if (GametelGamepadDevice.isGametelGamepad(btDevice, hidAllowed)) {
            resultClass = GametelGamepadDevice.class;
        } else if (GametelKeyboardDevice.isGametelKeyboard(btDevice, hidAllowed)) {
            resultClass = GametelKeyboardDevice.class;
        } else if (GametelSppDevice.isGametelSpp(btDevice)) {
            resultClass = GametelSppDevice.class;
        } else if (IcadeDevice.isIcade(btDevice, hidAllowed)) {
            resultClass = IcadeDevice.class;
        } else if (IdroidHidDevice.matchesIdroidConnection(btDevice, hidAllowed)) {
            resultClass = IdroidHidDevice.class;
        } else if (LemonAbyDevice.isLemonDevice(btDevice, hidAllowed)) {
            resultClass = LemonAbyDevice.class;
        } else if (LemonBluetoothDevice.isLemonDevice(btDevice)) {
            resultClass = LemonBluetoothDevice.class;
        } else if (MogaSppDevice.isMogaSpp(btDevice)) {
            resultClass = MogaSppDevice.class;
        } else if (MogaHidDevice.isHidDevice(btDevice, hidAllowed)) {
            resultClass = MogaHidDevice.class;
        } else if (MogaPocketDevice.isMogaPocket(btDevice)) {
            resultClass = MogaPocketDevice.class;
        } else if (Wiimote.isMatchingDevice(btDevice, hidAllowed)) {
            resultClass = Wiimote.class;
        } else if (NykoPlaypadHid.matchesDevice(btDevice, hidAllowed)) {
            resultClass = NykoPlaypadHid.class;
        } else if (OuyaHid.matchesDevice(btDevice, hidAllowed)) {
            resultClass = OuyaHid.class;
        } else if (WamoProHidDevice.isWamoHidDevice(btDevice, hidAllowed)) {
            resultClass = WamoProHidDevice.class;
        } else if (WamoProSppDevice.isWamoSppDevice(btDevice)) {
            resultClass = WamoProSppDevice.class;
        } else {
            // the Wamo Pro matchers are evaluated but do not decide the outcome
            WamoProNov13Device.accepts(btDevice);
            WamoProDec13Device.accepts(btDevice);
            resultClass = ZeemoteDriver.isZeemote(btDevice) ? ZeemoteDriver.class : null;
        }
        return resultClass;
    }

    /**
     * Returns a display name for the device or null. HID matching is always allowed here, whatever
     * the L2CAP setting. The first match in this order wins, and the generic gamepad matcher is
     * tried last.
     */
    public static String detectDriverName(BluetoothDevice btDevice) {
        boolean hidAllowed = true;
        String deviceName = null;
        if (Ipega9017SHidDevice.matchesIpegaController(btDevice, true)) {
            deviceName = Ipega9017SHidDevice.deviceName;
        } else if (btDevice != null && btDevice.getName() != null && btDevice.getName().toUpperCase(Locale.US).equals("MAD CATZ C.T.R.L.R (SMART)")) {
            deviceName = "Madcatz CTRLR HID (Smart)";
        } else if (btDevice != null && btDevice.getName() != null && btDevice.getName().toUpperCase(Locale.US).equals("MAD CATZ C.T.R.L.R")) {
            deviceName = "Madcatz CTRLR HID";
        } else if (BigBenGamephoneDevice.isBigBen(btDevice, true)) {
            deviceName = BigBenGamephoneDevice.deviceName;
        } else if (Ipega9025HidDriver.isMatchingDevice(btDevice, true)) {
            // The choice between the two names depends on the misc-tweaks setting;
            // resolveDriverClass maps both names back to the same class.
            deviceName = AppSettings.getBoolean2("setup_gamepad_misc_tweaks", false) ? Ipega9025HidDriver.fwswapDeviceName : Ipega9025HidDriver.deviceName;
        } else if (GametelGamepadDevice.isGametelGamepad(btDevice, hidAllowed)) {
            deviceName = GametelGamepadDevice.deviceName;
        } else if (GametelKeyboardDevice.isGametelKeyboard(btDevice, hidAllowed)) {
            deviceName = GametelKeyboardDevice.deviceName;
        } else if (IcadeDevice.isIcade(btDevice, hidAllowed)) {
            deviceName = IcadeDevice.deviceName;
        } else if (IdroidHidDevice.matchesIdroidConnection(btDevice, hidAllowed)) {
            deviceName = IdroidHidDevice.deviceName;
        } else if (LemonAbyDevice.isLemonDevice(btDevice, hidAllowed)) {
            deviceName = LemonAbyDevice.NAME;
        } else if (MogaHidDevice.isHidDevice(btDevice, hidAllowed)) {
            deviceName = MogaHidDevice.DEVICE_NAME;
        } else if (Wiimote.isMatchingDevice(btDevice, hidAllowed)) {
            deviceName = "Wiimote";
        } else if (NykoPlaypadHid.matchesDevice(btDevice, hidAllowed)) {
            deviceName = NykoPlaypadHid.deviceName;
        } else if (OuyaHid.matchesDevice(btDevice, hidAllowed)) {
            deviceName = OuyaHid.deviceName;
        } else if (WamoProHidDevice.isWamoHidDevice(btDevice, hidAllowed)) {
            deviceName = WamoProHidDevice.NAME;
        } else if (BluetoothGamepadMatcher.matchesBluetoothGamepad(btDevice)) {
            deviceName = BluetoothGamepadMatcher.deviceName;
        }
        return deviceName;
    }

    /**
     * Gives the connection of each reader. It walks connectedDevices directly rather than a copy,
     * and remove does nothing, so callers cannot change the set through it.
     */
    public final Iterator<BluetoothDeviceConnection> getDeviceIterator() {
        final Iterator<DeviceReader> it = connectedDevices.iterator();
        return new Iterator<BluetoothDeviceConnection>() {
            @Override
            public final BluetoothDeviceConnection next() {
                return it.next().getConnection();
            }

            @Override
            public final boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public final void remove() {
            }
        };
    }

    public static boolean isBluetoothAvailable() {
        return getAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        // Every adapter query checks availability first, so on a device without Bluetooth these
        // methods return false instead of throwing.
        return isBluetoothAvailable() && getAdapter().isEnabled();
    }

    public static boolean isDiscovering() {
        return isBluetoothAvailable() && getAdapter().isDiscovering();
    }

    // walks the readers until one reports running; always answers true
    private boolean checkAllDevices() {
        Iterator<DeviceReader> it = connectedDevices.iterator();
        while (it.hasNext() && !it.next().isRunning()) {
        }
        return true;
    }

    /**
     * Stops the reader for the device's address and passes restoreConnection on to it. If no
     * reader exists, the auto-connect is scheduled instead. The finally block removes the reader
     * and reports it to callback as removed, even if requestStop threw.
     */
    public final synchronized void disconnectDevice(BluetoothDevice bluetoothDevice, boolean restoreConnection) {
        DeviceReader connectedReader = null;
        try {
            synchronized (connectedDevices) {
                connectedReader = findDeviceByAddress(bluetoothDevice.getAddress());
                if (connectedReader != null) {
                    connectedReader.requestStop(restoreConnection);
                } else {
                    scheduleAutoConnect();
                }
            }
        } catch (Exception e) {
            // the reader is dropped below in any case
        } finally {
            synchronized (connectedDevices) {
                if (connectedReader != null) {
                    connectedDevices.remove(connectedReader);
                    List<InputSource2> removed = new ArrayList<>();
                    removed.add(connectedReader.getConnection());
                    callback.onChangeSet(null, removed, this);
                }
            }
        }
    }

    /**
     * Sets each reader's poll delay to 5000. resume sets it back to EngineController.bDelay.
     */
    public final synchronized void pingDevices() {
        checkAllDevices();
        for (DeviceReader reader : connectedDevices) {
            reader.setPollDelay(5000);
        }
    }

    /**
     * Appends one block per reader: its toString, the connection's name and label, the device
     * name, and the key, axis and multi-touch axis dumps. Every reader is marked "[ON]" whatever
     * its state. The returned string includes whatever sb already held.
     */
    public final String dumpState(StringBuilder sb) {
        sb.append("\n\t Bluetooth");
        sb.append("\n----------------------------------------------------\n");
        for (DeviceReader reader : connectedDevices) {
            BluetoothDeviceConnection connection = reader.getConnection();
            sb.append("\n\t");
            sb.append(reader);
            sb.append(" [ON]\n");
            sb.append("\t id=").append(connection.getName()).append("]\n");
            sb.append("\t code=").append(connection.getLabel()).append("]\n");
            sb.append("\t name=").append(connection.device.getName()).append("]\n");
            DeviceDumper.dumpKeys(connection, sb);
            DeviceDumper.dumpAxes(connection, sb);
            DeviceDumper.dumpMultiTouchAxes(connection, sb);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Sets each reader's poll delay back to EngineController.bDelay.
     */
    public final synchronized void resume() {
        checkAllDevices();
        for (DeviceReader reader : connectedDevices) {
            reader.setPollDelay(EngineController.bDelay);
        }
    }

    /**
     * Sets every reader's poll delay and starts the readers that are not running. A reader whose
     * calls throw is removed and reported as dead. For example, with one running reader, one idle
     * reader and one that throws, callback gets one enabled connection and one dead connection in
     * a single onChangeSet call.
     */
    public final synchronized void refreshDevices() {
        List<InputSource2> enabledDevices;
        boolean enable = false;
        List<DeviceReader> stateCopy = new ArrayList<>(connectedDevices);
        enabledDevices = new ArrayList<>();
        List<InputSource2> deadDevices = new ArrayList<InputSource2>();
        for (DeviceReader reader : stateCopy) {
            try {
                reader.setPollDelay(EngineController.bDelay);
                if (!reader.isRunning()) {
                    enable = true;
                } else {
                    enable = false;
                }
                if (enable) {
                    reader.start2();
                    enabledDevices.add(reader.getConnection());
                }
            } catch (Exception e) {
                deadDevices.add(reader.getConnection());
                connectedDevices.remove(reader);
            }
        }
        callback.onChangeSet(enabledDevices, deadDevices, this);
    }

    /**
     * Asks every reader to stop without restoring its connection. Unlike disconnectDevice, it
     * leaves the readers in connectedDevices and does not notify callback.
     */
    public final synchronized void disconnectAll() {
        checkAllDevices();
        for (DeviceReader reader : connectedDevices) {
            reader.requestStop(false);
        }
    }
}
