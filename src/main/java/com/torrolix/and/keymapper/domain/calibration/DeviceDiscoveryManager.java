/*
 * Discovers input and output devices as the engine reports them, builds on-screen mapping
 * components for each input device, and routes raw input events to engine actions that drive
 * touch, keyboard, mouse and joystick outputs. onChangeSet sorts added and removed devices into
 * managed inputs and output fields. It builds components through addDeviceStrategies,
 * addTouchDevice, addImageDevice or addSequenceDevice, then posts a main-thread task that
 * reselects the touch output, refreshes the spinners and restarts polling through
 * applyInputDevices. refreshComponents clears the lookup maps and bindComponents refills them,
 * keyed by source descriptor plus event code; onKeyDown, onKeyUp, onKeyEvent, onAxis and onFlush
 * read those maps. New components queue in pendingComponents until disablePending sets them to
 * DISABLED on the main thread. initViews must run before refreshComponents and the device
 * callbacks, because they read the preferences, views and key sequences it sets.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.KeyNames;
import com.torrolix.and.keymapper.domain.MappingFactory;
import com.torrolix.and.keymapper.domain.ProfileStore;
import com.torrolix.and.keymapper.domain.TouchPositions;
import com.torrolix.and.keymapper.domain.engine.DelegatingEngine;
import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.engine.action.CompositeAction;
import com.torrolix.and.keymapper.domain.engine.action.Control;
import com.torrolix.and.keymapper.domain.engine.action.NullAction;
import com.torrolix.and.keymapper.domain.engine.action.Sink;
import com.torrolix.and.keymapper.domain.engine.bluetooth.AxisSetup;
import com.torrolix.and.keymapper.domain.engine.bluetooth.BluetoothDevices;
import com.torrolix.and.keymapper.domain.engine.bluetooth.ControllerKeyMaps;
import com.torrolix.and.keymapper.domain.engine.bluetooth.RelSetup;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.DeviceReader;
import com.torrolix.and.keymapper.domain.engine.device.image.ImageDevice;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.engine.net.NetDiscoveryTask;
import com.torrolix.and.keymapper.domain.engine.net.NetManager;
import com.torrolix.and.keymapper.domain.engine.net.NetServer;
import com.torrolix.and.keymapper.domain.engine.net.ServerListener;
import com.torrolix.and.keymapper.domain.input.AbsAxis2;
import com.torrolix.and.keymapper.domain.input.BaseDevice;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.Axis2;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisGroup;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.CameraDevice;
import com.torrolix.and.keymapper.domain.input.ClickMode;
import com.torrolix.and.keymapper.domain.input.ComponentFactory;
import com.torrolix.and.keymapper.domain.input.ComponentGroup;
import com.torrolix.and.keymapper.domain.input.ComponentKind;
import com.torrolix.and.keymapper.domain.input.DeviceFilter;
import com.torrolix.and.keymapper.domain.input.DeviceType;
import com.torrolix.and.keymapper.domain.input.IdentityFilter;
import com.torrolix.and.keymapper.domain.input.AbsAxis2;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.NetInputDevice;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.domain.input.RelAxis;
import com.torrolix.and.keymapper.domain.input.Macro;
import com.torrolix.and.keymapper.domain.input.SensorDevice;
import com.torrolix.and.keymapper.domain.input.SettableDevice;
import com.torrolix.and.keymapper.domain.input.TouchArea;
import com.torrolix.and.keymapper.domain.input.TouchGridAxis;
import com.torrolix.and.keymapper.domain.input.VibratingDevice;
import com.torrolix.and.keymapper.domain.strategy.BaseStrategy;
import com.torrolix.and.keymapper.domain.sequencer.KeySequence;
import com.torrolix.and.keymapper.domain.sequencer.KeySequencerAction;
import com.torrolix.and.keymapper.domain.sequencer.SequenceStep;
import com.torrolix.and.keymapper.domain.sequencer.SequencerHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.InputDevices;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.Decoration;
import com.torrolix.and.keymapper.ui.DisplayResolution;
import com.torrolix.and.keymapper.ui.KeyOptions;
import com.torrolix.and.keymapper.ui.SettingEditList;
import com.torrolix.and.keymapper.ui.SystemDialogSpinner;
import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.keymapper.ui.WallpaperHelper;
import com.torrolix.and.keymapper.ui.dialog.DeviceConfigDialogTask;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;
import com.torrolix.and.keymapper.ui.dialog.InputDeviceDialog;
import com.torrolix.and.keymapper.ui.dialog.SequenceEditorDialog;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * One object takes several listener roles: preference changes, clicks, spinner selections and
 * check boxes from the setup views, network server start and stop, and the engine's device and
 * event callbacks. onChangeSet can run on a thread without a looper, so view work is posted to the
 * main looper, and the methods that change the component list and managed set are synchronized on
 * this object.
 */
public class DeviceDiscoveryManager extends BaseStrategy implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, ServerListener, EngineListener {
    static final String TAG = DeviceDiscoveryManager.class.getSimpleName();
    public TextView statusText;
    public CheckBox mergeUdlrCheck;
    public CheckBox mergeWsadCheck;
    public CheckBox mergeIkjlCheck;
    public CheckBox mergeNumpadCheck;
    public CheckBox powerCheck;
    public CheckBox pointerCheck;
    public CheckBox multitouchCheck;
    public CheckBox imageCheck;
    public CheckBox usbCheck;
    public SeekBar firstIndexSeek;
    public SeekBar engineBIndexSeek;
    public SeekBar secondIndexSeek;
    public Button configButton;
    public Button calibrateButton;
    public SharedPreferences preferences;
    public boolean settingsLoaded;
    public SettingEditList modifierList;
    public SettingEditList outputDeviceList;
    public ArrayAdapter<String> outputDeviceAdapter;
    public SystemDialogSpinner touchSpinner;
    public ArrayAdapter<String> touchAdapter;
    public SystemDialogSpinner injectKbSpinner;
    public ArrayAdapter<String> injectKbAdapter;
    /**
     * When set, the joystick, key (getOutputDevice), mouse and touch getters return this device
     * instead of a local one; null means output stays local. selectNetDevice sets and clears it.
     */
    public NetInputDevice netDevice;
    /**
     * Incremented on each onModifiers call. onChangeSet's posted task reapplies the profile
     * without asking only while this equals 1.
     */
    private int discoveryCount;
    /**
     * Set by applyInputDevices; isUnlocked returns its negation.
     */
    private boolean exclusiveMode;
    /**
     * Cached from setup_net_sream_system_keys by onSharedPreferenceChanged. When a network device
     * is set, true sends every passthrough key there; false sends only codes KeyCode.isPrimaryCode
     * rejects.
     */
    private boolean systemKeysStream;
    /**
     * Counts passthrough POWER presses since the last refreshComponents. onKeyDown forwards a
     * press only when the count is odd.
     */
    private int powerCounter;
    public SystemDialogSpinner injectMouseDeviceSpinner;
    public ArrayAdapter<String> injectMsAdapter;
    public SystemDialogSpinner gamepadModeSpinner1;
    public SystemDialogSpinner gamepadModeSpinner2;
    public SystemDialogSpinner gamepadModeSpinner3;
    public SystemDialogSpinner gamepadModeSpinner4;
    /**
     * Raised once per device header and passed to MappingFactory.colorFor together with the device
     * description.
     */
    public int deviceCounter;
    /**
     * Cached from on_drop_sync_reconnect. When true, onAxis reopens a device that reported dropped
     * events before releasing everything.
     */
    public boolean reconnectOnDrop;
    public EditText hostEdit;
    public EditText portEdit;
    public CheckBox imeVisibleCheck;
    /**
     * True while the "reload profile" confirm dialog is open, so later discovery rounds do not
     * stack a second one. Both dialog answers set it back to false.
     */
    protected boolean reloadPending;
    /**
     * Three sequences set by initViews. refreshComponents puts into keyStrategyConfigs those whose
     * parseConfig returns true, and advanceSequences drives them from key events.
     */
    public KeySequence keyStrategyA;
    public KeySequence keyStrategyB;
    public KeySequence keyStrategyC;
    /**
     * Taken from the system service in initViews; hasVibrator checks it before any output is
     * wrapped in VibratingDevice.
     */
    public Vibrator vibrator;
    /**
     * Caches the device named torrolix_mt. findMtDevice fills it on the first match and returns
     * the cached value afterwards; onChangeSet sets or clears it when that device is added or
     * removed.
     */
    private KernelInputDevice touchWrapperMt;
    /**
     * Type-A touch frame state for onFlush. onAxis sets it for syncs from sources other than the
     * touch output, and onFlush sets or clears it as touch controls go down and up.
     */
    private boolean touchGestureActive;
    /**
     * Chosen by selectTouchDevice. Touch actions write to it, applyInputDevices polls with it, and
     * the net server receives it as its touch device.
     */
    public SettableDevice touchDevice;
    public InputSource2 keyboardDevice;
    /**
     * The output named torrolix_kb, set and cleared by onChangeSet. getKeyboardDevice prefers it
     * over the input method connector.
     */
    public InputSource2 virtualKeyboardDevice;
    /**
     * The output named torrolix_ms, set and cleared by onChangeSet. It may be null, in which case
     * mouse actions and passthrough motion get no local target.
     */
    public KernelInputDevice virtualMouseDevice;
    /**
     * The kernel device that reports isOrientationSensor, tracked on both add and remove.
     * STICK_ORIENTATION_SENSOR actions and the net server's secondary device use it.
     */
    public KernelInputDevice orientationDevice;
    /**
     * onCheckedChanged saves these four per touch device, under the setting key followed by the
     * device description.
     */
    public CheckBox outInvertXCheck;
    public CheckBox outInvertYCheck;
    public CheckBox outSwapScaleCheck;
    public CheckBox outSwapXyCheck;
    /**
     * Force-dimension check box and the two size fields that ParameterUpdater fills after a
     * screen calibration.
     */
    public CheckBox mergeCheck;
    public EditText axisLabelX;
    public EditText axisLabelY;
    /**
     * Bound to their preferences in initViews and written back in onCheckedChanged; onModifiers
     * and onChangeSet read the same keys through AppSettings.
     */
    public CheckBox touchKeyComboCheck;
    public CheckBox bluetoothCheck;
    public CheckBox bluetoothServiceCheck;
    public CheckBox sensorCheck;
    public CheckBox netCheck;
    public CheckBox netServerCheck;
    /**
     * Progress holds the network port scan timeout, loaded from setup_net_port_scan_timeout with
     * 5000 as default.
     */
    public SeekBar intervalSeek;
    /**
     * Output joysticks, kept sorted by the number in their path. Modes ending in _1 to _3 pick an
     * index into this list, and setServerDevices hands the first four to the net server.
     */
    public List<KernelInputDevice> joystickDevices = new ArrayList<KernelInputDevice>();
    /**
     * Component names are the event_strategy prefix plus one of these plus a running count.
     * Example: description pad and button count 3 give event_strategy.padbtn3.
     */
    private String btnPrefix = "btn";
    private String stickPrefix = "stick";
    /**
     * Action lookup keyed by source descriptor followed directly by the event code. Example:
     * descriptor dev and code 304 give dev304. keyInputs is read by onKeyDown, absInputs by
     * onKeyEvent, relInputs by onKeyUp.
     */
    public Map<String, Control> keyInputs = new HashMap<String, Control>();
    public Map<String, Control> absInputs = new HashMap<String, Control>();
    public Map<String, Control> relInputs = new HashMap<String, Control>();
    /**
     * Every action built for a source, in build order. onFlush, onAxis and releaseAll walk these
     * lists; the lookup maps keep only the last action per key.
     */
    public Map<InputSource2, List<Control>> inputsByDevice = new HashMap<InputSource2, List<Control>>();
    /**
     * Input devices that have been given components or, for network devices, at least a slot.
     * registerDevice adds to it and deviceRemovedComponents removes from it.
     */
    public Set<InputSource2> managedDevices = new HashSet<InputSource2>();
    /**
     * All components made by createAxisStrategy and createButtonFromBinding. bindComponents,
     * onChangeSet and deviceRemovedComponents read it; deviceRemovedComponents removes entries.
     */
    public List<KeyMapperComponent> components = new ArrayList<KeyMapperComponent>();
    public NullAction activityMonitor = new NullAction();
    public Sink eventSink = new Sink();
    /**
     * Components waiting for disablePending. addComponent and disablePending both lock on this
     * list, so discovery threads and the main thread do not interleave on it.
     */
    LinkedList<KeyMapperComponent> pendingComponents = new LinkedList<KeyMapperComponent>();
    /**
     * The sequences refreshComponents accepted, in the order C, B, A.
     */
    public List<KeySequence> keyStrategyConfigs = new ArrayList<KeySequence>();
    /**
     * The keyboard output getKeyboardDevice uses when no torrolix_kb exists or torrolix_ime is the
     * saved choice.
     */
    private InputSource2 keyboardFallback = new InputMethodConnector();
    public boolean enabledFlag = true;
    /**
     * Builds some of the touch actions in createAction; bindComponents calls resetCount on it
     * before each rebuild.
     */
    public EngineFactory deviceLabelMap = new EngineFactory();
    public KeyMapperService service;
    public EngineController engineController;
    /**
     * Wraps this object. It replaces this as the engine callback when
     * DeviceInfo.accessibilityOverride is set, in the constructor and, in exclusive mode, in
     * applyInputDevices.
     */
    private DelegatingEngine engineListener;

    /**
     * Registers this as listener of the controller's usbListener and installs either this or the
     * delegating wrapper as the engine callback. No views are touched here; initViews binds them
     * later.
     */
    public DeviceDiscoveryManager(KeyMapperService keyMapperService, EngineController engineController) {
        this.service = keyMapperService;
        this.engineController = engineController;
        engineController.usbListener.listener = this;
        this.engineListener = new DelegatingEngine(this);
        engineController.setCallback(DeviceInfo.accessibilityOverride ? this.engineListener : this);
    }

    /**
     * Picks the network output device by name, looking in local, bluetooth and network devices.
     */
    public void selectNetDevice(String name) {
        // A null name or the string getLocalDeviceName returns means output goes to local devices,
        // so netDevice is cleared.
        if (name == null || name.equals(getLocalDeviceName())) {
            this.netDevice = null;
            return;
        }
        EngineController controller = this.engineController;
        BaseDevice device;
        // The managed local lookup is tried first. Only when there is no lookup or it finds
        // nothing are the Bluetooth connections and then the network servers searched; a local
        // match is cast to NetInputDevice at the end.
        if (controller.inputDevices == null || (device = controller.inputDevices.findManagedDevice(name)) == null) {
            if (controller.bluetoothManager != null) {
                device = null;
                for (DeviceReader wrapper : controller.bluetoothManager.connectedDevices) {
                    BluetoothDeviceConnection candidate = wrapper.getConnection();
                    if (name.equals(candidate.device.getName())) {
                        device = candidate;
                        break;
                    }
                }
                // A Bluetooth match returns at once. Otherwise the server search decides, and
                // device stays null when no server has that name, which clears netDevice.
                if (device != null) {
                    this.netDevice = (NetInputDevice) device;
                    return;
                }
            }
            device = null;
            if (controller.usbListener != null) {
                for (NetInputDevice candidate : controller.usbListener.servers) {
                    if (candidate.getName().equals(name)) {
                        device = candidate;
                        break;
                    }
                }
            }
        }
        this.netDevice = (NetInputDevice) device;
    }

    /**
     * Refills the output, touch, keyboard-injection and mouse-injection lists from the current
     * devices and restores the saved choice where one exists. onChangeSet's posted task calls it
     * on the main thread after selectTouchDevice.
     */
    private void refreshDeviceSpinners(Collection<InputSource2> allDevices) {
        refreshOutputDevices(allDevices);
        this.touchAdapter.clear();

        // torrolix_mt is held back in the loop and inserted at index 0 afterwards, so it lists
        // first among touch screens; network touch devices are left out. Example: A, torrolix_mt,
        // B are listed as torrolix_mt, A, B.
        boolean torrolixMt = false;
        for (InputSource2 p : allDevices) {
            if (p.isTouchScreen() && !p.isNetwork()) {
                if ("torrolix_mt".equals(p.getName())) {
                    torrolixMt = true;
                    continue;
                }
                this.touchAdapter.add(p.getName());
            }
        }
        if (torrolixMt) {
            this.touchAdapter.insert("torrolix_mt", 0);
        }

        // With no saved touch device, torrolix_mt is preselected when present, except on
        // pre-Honeycomb platforms; otherwise the spinner keeps its current selection.
        String selectedDevice = this.preferences.getString("screen_output_touch_device_name", null);
        if (selectedDevice != null) {
            UiUtil.setViewValueText(this.touchSpinner, selectedDevice);
        } else if (torrolixMt && !DeviceInfo.isPreHoneycomb()) {
            UiUtil.setViewValueText(this.touchSpinner, "torrolix_mt");
        }

        this.injectKbAdapter.clear();

        boolean keyboard = false;
        for (InputSource2 p : allDevices) {
            keyboard = "torrolix_kb".equals(p.getName()) ? true : keyboard;
        }

        if (keyboard) {
            this.injectKbAdapter.insert("torrolix_kb", 0);
        }
        // IME is inserted last at index 0, so it always lists first, with "torrolix_kb" second when
        // present.
        this.injectKbAdapter.insert("torrolix_ime", 0);

        // When nothing is saved, the default is torrolix_kb if that device exists, else
        // torrolix_ime.
        String selectedKeyboard = this.preferences.getString("setup_inject_key_device_name", keyboard ? "torrolix_kb" : "torrolix_ime");
        if (selectedKeyboard != null) {
            UiUtil.setViewValueText(this.injectKbSpinner, selectedKeyboard);
        }

        // This list holds torrolix_ms or nothing, and no saved choice is restored for it here.
        this.injectMsAdapter.clear();
        boolean mouse = false;
        for (InputSource2 p : allDevices) {
            mouse = "torrolix_ms".equals(p.getName()) ? true : mouse;
        }
        if (mouse) {
            this.injectMsAdapter.insert("torrolix_ms", 0);
        }
    }

    /**
     * Builds the components of one input device that is not a touch screen, image device or
     * sequencer: a header view, then sticks, relative pairs, d-pads grouped from keys, single
     * buttons, half-axis buttons and wheel halves. A network device is only registered and counts
     * as added. A local device with no axis pairs, relative pairs or key bindings returns false
     * and is not registered.
     */
    private synchronized boolean addDeviceStrategies(InputSource2 device) {
        boolean ret;

        if (device.isNetwork()) {
            registerDevice(device);
            ret = true;
        } else {
            List<AxisPair> axisPairs = device.getIdentity().getAxisPairs();
            List<Macro> relativePairs = device.getIdentity().getMacros();
            // This list is modified below. findDpadKeys removes the keys it groups, so keys taken
            // into a d-pad are not also made single buttons in the loop further down.
            List<KeyBinding> keyBindings = ControllerKeyMaps.filterBindings(device, AppSettings.getBoolean("setup_manage_unknown_keycodes", false));

            if (axisPairs.size() == 0 && keyBindings.size() == 0 && relativePairs.size() == 0) {
                ret = false;
            } else {
                // The counter rises before colorFor is called, so the first device handled uses 1.
                this.deviceCounter++;

                registerDevice(device);

                int color = MappingFactory.colorFor(device.getDescription(), this.deviceCounter);

                DeviceFilter filter = new IdentityFilter(device);
                String name = device.getLabel() != null ? device.getLabel().toUpperCase(Locale.US) : "";

                // setViewTags attaches this manager and the device to the header view; the tag set
                // on the next lines marks it as a device header.
                View layout = KeyMapperService.setViewTags(this.service.createLabelView(R.layout.view_item_device_header, this.service.getString(R.string.setup_component_event_input_device) + name, Integer.valueOf(color)), this, device);

                setDeviceIcon(layout, device);

                layout.setTag(R.string.tag_input_device_wrapper_header, Boolean.valueOf(true));
                Map<String, KeyMapperComponent> map = new HashMap<String, KeyMapperComponent>();

                // num indexes every axis component of this device in its name. stickNum,
                // orientationNum and padNum count per kind for ids and shown suffixes. isDPad
                // records whether a hat pair already made a d-pad.
                boolean isDPad = false;
                int num = 0;
                int stickNum = 0;
                int orientationNum = 0;
                int padNum = 0;
                boolean advanced = device.isAdvanced();

                for (AxisPair pair : axisPairs) {
                    AxisCode code = AxisCode.fromCode(pair.first.code);
                    AxisCode code2 = AxisCode.fromCode(pair.second.code);

                    boolean isOrientation = pair instanceof AxisGroup;
                    // A pair of HAT_X then HAT_Y becomes a DIGIPAD, an AxisGroup becomes
                    // ORIENTATION, and any other pair becomes a STICK.
                    boolean isDPad2 = AxisCode.HAT_X.equals(code) && code2 != null && code2.equals(AxisCode.HAT_Y);

                    KeyMapperComponent kms;
                    if (isOrientation) {
                        // count2 is num + 1 for sticks and orientation and 0 for the hat pad;
                        // createAxisStrategy maps 1 to 4 to fixed key sets and anything else to
                        // the DPAD keys. Example: the first pair (num 0) gets 1, so I/K/J/L; the
                        // second gets 2, so W/S/A/D.
                        kms = createAxisStrategy(num, orientationNum, num + 1, ComponentKind.ORIENTATION, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, advanced);
                    } else if (isDPad2) {
                        kms = createAxisStrategy(num, padNum, 0, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, advanced);
                    } else {
                        kms = createAxisStrategy(num, stickNum, num + 1, ComponentKind.STICK, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, advanced);
                    }

                    // Passive pairs start toggled and passive.
                    boolean passive = pair.isPassive();
                    if (passive) {
                        kms.toggled = true;
                        kms.passive = true;
                    }

                    // Orientation pairs and passive sticks use the passive-axes id with their
                    // counter, the hat pad a fixed d-pad id, and active sticks KeyNames.axesKey.
                    // Passive and active sticks share stickNum.
                    if (isOrientation) {
                        kms.setId("combi,axes,passive:st" + orientationNum);
                        orientationNum++;
                    } else if (isDPad2) {
                        kms.setId("combi,dpad:udlr");
                        padNum++;
                        isDPad = true;
                    } else if (passive) {
                        kms.setId("combi,axes,passive:st" + stickNum);
                        stickNum++;
                    } else {
                        kms.setId(KeyNames.axesKey(stickNum));
                        stickNum++;
                    }

                    // Only the components built from axis pairs are registered in the service's
                    // axisRegistry; the other kinds built below are not.
                    this.service.axisRegistry.register(kms);

                    // addComponent only queues the component for disablePending.
                    // createAxisStrategy has already registered it with the service and added it
                    // to components.
                    addComponent(kms);
                    // map collects this device's components by id, so the flag-only axis buttons
                    // further down can find a key button with the same id.
                    map.put(kms.id, kms);
                    num++;
                }

                int rNum = 0;
                // Each relative pair becomes a RELATIVE stick with count2 0 (DPAD keys) and an id
                // numbered by rNum. num keeps counting, so names stay apart from the axis sticks.
                for (Macro pair : relativePairs) {
                    KeyMapperComponent kms = createAxisStrategy(num, rNum, 0, ComponentKind.RELATIVE, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, advanced);

                    RelAxis.fromCode(pair.first.code);
                    RelAxis.fromCode(pair.second.code);

                    kms.setId("combi,rels:re" + rNum);
                    addComponent(kms);

                    rNum++;
                    num++;

                    map.put(kms.id, kms);
                }

                // Key d-pads are built only for STANDARD and DOUBLE click profiles. The arrow keys
                // form the main pad; if a hat pad already exists, a DOUBLE device gets DPAD_0 and
                // a STANDARD one a passive pad id.
                if (device.getProfile() == ClickMode.STANDARD || device.getProfile() == ClickMode.DOUBLE) {
                    ComponentGroup pair = findDpadKeys(KeyCode.DPAD_UP, KeyCode.DPAD_DOWN, KeyCode.DPAD_LEFT, KeyCode.DPAD_RIGHT, keyBindings);
                    if (pair != null) {
                        KeyMapperComponent kms = createAxisStrategy(num, padNum, 0, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, advanced);

                        if (isDPad) {
                            if (device.getProfile() == ClickMode.DOUBLE) {
                                kms.setId(KeyNames.DPAD_0);
                            } else {
                                kms.setId("combi,dpad,pasive:udlr");
                                kms.passive = true;
                            }
                        } else {
                            kms.setId("combi,dpad:udlr");
                        }

                        addComponent(kms);
                        map.put(kms.id, kms);
                        padNum++;
                        num++;
                    }
                    // At most one further four-key pad follows, chosen by the first check that
                    // matches: Bluetooth keyboard, identified device, Bluetooth gamepad, or a
                    // device whose key map turns BTN_TOP2 into DPAD_UP. The pad is made only when
                    // all four keys are present.
                    if (BluetoothDevices.isBluetoothKeyboard(device)) {
                        ComponentGroup group = findDpadKeys(KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_SELECT, KeyCode.BTN_START, keyBindings);
                        if (group != null) {
                            KeyMapperComponent kms = createAxisStrategy(num, padNum, 0, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, group, advanced);

                            kms.setId("combi,dpad:udlr");
                            addComponent(kms);
                            map.put(kms.id, kms);

                            padNum++;
                            num++;
                        }
                    } else if (BluetoothDevices.isIdentifiedDevice(device)) {
                        ComponentGroup group = findDpadKeys(KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_L2, KeyCode.BTN_R2, keyBindings);
                        if (group != null) {
                            KeyMapperComponent kms = createAxisStrategy(num, padNum, 0, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, group, advanced);

                            kms.setId("combi,dpad:udlr");
                            addComponent(kms);
                            map.put(kms.id, kms);

                            padNum++;
                            num++;
                        }
                    } else if (BluetoothDevices.isBluetoothGamepad(device)) {
                        ComponentGroup group = findDpadKeys(KeyCode.BTN_BASE7, KeyCode.BTN_BASE9, KeyCode.BTN_DEAD, KeyCode.BTN_BASE8, keyBindings);
                        if (group != null) {
                            KeyMapperComponent kms = createAxisStrategy(num, padNum, 0, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, group, advanced);

                            kms.setId("combi,dpad,pasive:udlr");
                            addComponent(kms);
                            kms.passive = true;
                            map.put(kms.id, kms);

                            padNum++;
                            num++;
                        }
                    } else if (KeyCode.DPAD_UP.equals(ControllerKeyMaps.remapKey(KeyCode.BTN_TOP2, ControllerKeyMaps.mapForDevice(device)))) {
                        ComponentGroup group = findDpadKeys(KeyCode.BTN_TOP2, KeyCode.BTN_BASE, KeyCode.BTN_BASE2, KeyCode.BTN_PINKIE, keyBindings);
                        if (group != null) {
                            KeyMapperComponent kms = createAxisStrategy(num, padNum, 0, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, group, advanced);

                            kms.setId("combi,dpad:udlr");
                            addComponent(kms);
                            map.put(kms.id, kms);

                            padNum++;
                            num++;
                        }
                    }
                }

                // Letter and numpad pads do not depend on the click profile. W/S/A/D gets count2 2
                // and DPAD_0, I/K/J/L gets 1 and DPAD_1, and the numpad arrows get 3 and DPAD_2.
                // These count2 values give createAxisStrategy the same key set the pad is grouped
                // from.
                if (device.isHidden()) {
                    ComponentGroup pair = findDpadKeys(KeyCode.W, KeyCode.S, KeyCode.A, KeyCode.D, keyBindings);
                    if (pair != null) {
                        KeyMapperComponent kms = createAxisStrategy(num, padNum, 2, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, advanced);

                        kms.setId(KeyNames.DPAD_0);
                        addComponent(kms);
                        map.put(kms.id, kms);

                        padNum++;
                        num++;
                    }
                }
                if (device.isMultiDevice()) {
                    ComponentGroup pair = findDpadKeys(KeyCode.I, KeyCode.K, KeyCode.J, KeyCode.L, keyBindings);
                    if (pair != null) {
                        KeyMapperComponent kms = createAxisStrategy(num, padNum, 1, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, advanced);

                        kms.setId(KeyNames.DPAD_1);
                        addComponent(kms);
                        map.put(kms.id, kms);

                        padNum++;
                        num++;
                    }
                }

                if (device.isDisabled()) {
                    ComponentGroup pair = findDpadKeys(KeyCode.NUMPAD_8, KeyCode.NUMPAD_2, KeyCode.NUMPAD_4, KeyCode.NUMPAD_6, keyBindings);
                    if (pair != null) {
                        KeyMapperComponent kms = createAxisStrategy(num, padNum, 3, ComponentKind.DIGIPAD, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, advanced);

                        kms.setId(KeyNames.DPAD_2);
                        addComponent(kms);
                        map.put(kms.id, kms);
                    }
                }

                // Setting with default true. Displayed buttons with a secondary key code start
                // toggled to this value.
                boolean powerOff = AppSettings.getBoolean("setup_power_device_enable", true);

                Map<KeyCode, KeyCode> remap = ControllerKeyMaps.mapForDevice(device);

                int buttonNum = 0;
                // A visible binding becomes a button only when remapKey gives a native key; a null
                // result drops the binding. buttonNum counts only the buttons actually made.
                for (KeyBinding keyBinding : keyBindings) {
                    if (!keyBinding.hidden) {
                        KeyCode code2 = KeyCode.fromCode(keyBinding.code);
                        KeyCode nativeKey = ControllerKeyMaps.remapKey(code2, remap);
                        if (nativeKey != null) {

                            // The caption prefers the remapped key's label, then the raw key's
                            // label. A code with no KeyCode is shown as b followed by the code,
                            // e.g. b701.
                            String buttonVale = null;

                            if (code2 != null) {
                                if (nativeKey != null) {
                                    buttonVale = nativeKey.getLabel();
                                }
                                if (buttonVale == null) {
                                    buttonVale = code2.getLabel();
                                }
                            } else {
                                buttonVale = "b" + keyBinding.code;
                            }

                            int nextButtonNum = buttonNum + 1;
                            KeyMapperComponent kms = createButtonFromBinding(buttonNum, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), buttonVale, nativeKey, this.service, filter, color, keyBinding, advanced);
                            if (keyBinding.passive) {
                                kms.passive = true;
                            }

                            String name2;
                            if (nativeKey != null) {
                                name2 = nativeKey.toString();
                            } else {
                                name2 = "NOTSET_" + buttonVale;
                            }

                            // A displayed button with a secondary key gets an active id and starts
                            // toggled as powerOff says. Other displayed buttons get a passive id
                            // and start toggled. Buttons that are not displayed get an active id
                            // and keep their toggle state.
                            if (kms.isDisplayed()) {
                                if (code2 != null && code2.isSecondary) {
                                    kms.setId("single,button:" + name2);
                                    kms.toggled = powerOff;
                                } else {
                                    kms.setId("single,button,passive:" + name2);
                                    kms.toggled = true;
                                }
                            } else {
                                kms.setId("single,button:" + name2);
                            }

                            addComponent(kms);
                            map.put(kms.id, kms);
                            buttonNum = nextButtonNum;
                        }
                    }
                }

                // Single absolute inputs are handled next, skipping hidden ones. A flagOnly axis
                // becomes one button named after its AxisCode's buttonKey. Any other axis for
                // which AxisSetup.isJointed is false becomes two half-axis buttons, one per
                // direction.
                if (device.getInputs() != null) {
                    for (AbsAxis2 control2 : device.getInputs()) {
                        if (control2 != null && control2 instanceof Axis) {
                            Axis absInfo = (Axis) control2;
                            if (!absInfo.hidden) {
                                if (absInfo.flagOnly) {
                                    AxisCode a = AxisCode.fromCode(absInfo.code);
                                    KeyCode code;
                                    String name2;
                                    if (a != null) {
                                        code = a.buttonKey;
                                        if (code != null) {
                                            name2 = code.getLabel();
                                        } else {
                                            name2 = a.getLabel();
                                        }
                                    } else {
                                        // An axis code with no AxisCode takes b plus the running
                                        // button number as its name and has no key.
                                        name2 = "b" + buttonNum;
                                        code = null;
                                    }
                                    int nextButtonNum = buttonNum + 1;
                                    KeyMapperComponent kms = createButtonFromBinding(buttonNum, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), name2, code, this.service, filter, color, absInfo, device.isAdvanced());

                                    addComponent(kms);

                                    // When the axis has a button key, the id uses the key's enum
                                    // name instead of its caption.
                                    if (code != null) {
                                        name2 = code.toString();
                                    }

                                    // A passive axis gets the passive button id and a refreshed
                                    // caption.
                                    if (control2.isPassive()) {
                                        kms.toggled = true;
                                        kms.passive = true;
                                        kms.setId("single,button,passive:" + name2);
                                        kms.updateCaptionButton(this.service);
                                    } else {
                                        kms.setId("single,button:" + name2);

                                        // An active flag axis whose id equals a key button made
                                        // above would clash. If the passive form of that id is
                                        // free, the key button moves to it; otherwise this axis
                                        // button becomes passive, named after the axis label.
                                        // Example: key button single,button:K, then the axis with
                                        // buttonKey K moves that button to
                                        // single,button,passive:K.
                                        if (code != null) {
                                            KeyMapperComponent k = map.get(kms.id);

                                            if (k != null) {
                                                String passiveId = "single,button,passive:" + name2;
                                                if (!map.containsKey(passiveId)) {
                                                    k.passive = true;
                                                    k.setId(passiveId);
                                                    k.toggled = true;
                                                    k.updateCaptionButton(this.service);
                                                } else {
                                                    kms.passive = true;
                                                    kms.setId("single,button,passive:" + a.getLabel());
                                                    kms.toggled = true;
                                                    kms.updateCaptionButton(this.service);
                                                }
                                            }
                                        }
                                    }

                                    map.put(kms.id, kms);
                                    buttonNum = nextButtonNum;

                                } else if (!AxisSetup.isJointed(device, control2)) {
                                    AxisCode a = AxisCode.fromCode(absInfo.code);

                                    // For RZ on a device BluetoothDevices recognizes, the halves
                                    // are named and keyed as GAS and BRAKE and get the fixed L2
                                    // and R2 ids. Otherwise they are the axis label plus - and +,
                                    // keyed by the axis's negative and positive keys, or BTN_DEAD
                                    // when one is missing.
                                    boolean useOverride = a != null && AxisCode.RZ.equals(a) && BluetoothDevices.isKnownBroadcomDevice(device);

                                    String gas;
                                    KeyCode gasKey;
                                    KeyCode brakeKey;
                                    String brake;

                                    if (a != null) {
                                        if (useOverride) {
                                            gas = AxisCode.GAS.getLabel();
                                            brake = AxisCode.BRAKE.getLabel();
                                            gasKey = AxisCode.GAS.buttonKey;
                                            brakeKey = AxisCode.BRAKE.buttonKey;
                                        } else {
                                            gas = a.getLabel() + "-";
                                            brake = a.getLabel() + "+";
                                            gasKey = a.negativeKey != null ? a.negativeKey : KeyCode.BTN_DEAD;
                                            brakeKey = a.positiveKey != null ? a.positiveKey : KeyCode.BTN_DEAD;
                                        }
                                    } else {
                                        gas = "b" + buttonNum + "-";
                                        gasKey = KeyCode.BTN_DEAD;
                                        brake = "b" + buttonNum + "+";
                                        brakeKey = KeyCode.BTN_DEAD;
                                    }

                                    // The two halves take consecutive button numbers and buttonNum
                                    // moves past both. Example: buttonNum 4 gives the minus half
                                    // index 4, the plus half index 5, and the next button 6.
                                    int secondButtonNum = buttonNum + 1;
                                    KeyMapperComponent kms = createButtonFromBinding(buttonNum, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), gas, gasKey, this.service, filter, color, absInfo, device.isAdvanced());
                                    kms.layer = KeyMapperComponent.DIRECTION_POSITIVE;

                                    if (control2.isPassive()) {
                                        kms.toggled = true;
                                        kms.passive = true;
                                        kms.setId("single,button,analog,half,passive:" + gas);
                                    } else if (useOverride) {
                                        kms.setId(KeyNames.BUTTON_L2);
                                    } else {
                                        kms.setId("single,button,analog,half:" + gas);
                                    }
                                    addComponent(kms);
                                    map.put(kms.id, kms);

                                    buttonNum = secondButtonNum + 1;
                                    KeyMapperComponent kms2 = createButtonFromBinding(secondButtonNum, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), brake, brakeKey, this.service, filter, color, absInfo, device.isAdvanced());
                                    kms2.layer = KeyMapperComponent.DIRECTION_NEGATIVE;

                                    if (control2.isPassive()) {
                                        kms2.toggled = true;
                                        kms2.passive = true;
                                        kms2.setId("single,button,analog,half,passive:" + brake);
                                    } else if (useOverride) {
                                        kms2.setId(KeyNames.BUTTON_R2);
                                    } else {
                                        kms2.setId("single,button,analog,half:" + brake);
                                    }

                                    addComponent(kms2);
                                    map.put(kms2.id, kms2);
                                }
                            }
                        }
                    }
                }

                // Relative axes that RelSetup.hasRelPair does not place in a pair become two
                // wheel-half buttons keyed BTN_DEAD. An unknown code names them by their own
                // numbers, e.g. b6- and b7+.
                if (device.getHats() != null) {
                    for (Axis2 hat : device.getHats()) {
                        if (hat != null && !RelSetup.hasRelPair(device, hat)) {
                            RelAxis r = RelAxis.fromCode(hat.code);
                            KeyCode code = KeyCode.BTN_DEAD;
                            String hats;
                            if (r != null) {
                                hats = r.getLabel() + "-";
                            } else {
                                hats = "b" + buttonNum + "-";
                            }
                            int secondButtonNum = buttonNum + 1;
                            KeyMapperComponent kms = createButtonFromBinding(buttonNum, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), hats, code, this.service, filter, color, hat, device.isAdvanced());
                            kms.layer = KeyMapperComponent.DIRECTION_POSITIVE;
                            kms.setId("single,wheel,half:" + hats);

                            addComponent(kms);
                            map.put(kms.id, kms);

                            String hats2;
                            if (r != null) {
                                hats2 = r.getLabel() + "+";
                            } else {
                                hats2 = "b" + secondButtonNum + "+";
                            }
                            buttonNum = secondButtonNum + 1;
                            KeyMapperComponent kms2 = createButtonFromBinding(secondButtonNum, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), hats2, code, this.service, filter, color, hat, device.isAdvanced());
                            kms2.layer = KeyMapperComponent.DIRECTION_NEGATIVE;
                            kms2.setId("single,wheel,half:" + hats2);

                            addComponent(kms2);
                            map.put(kms2.id, kms2);
                        }
                    }
                }
                // flushPendingViews runs once, after all of the device's components exist;
                // disablePending then posts the disabling of the queued components.
                this.service.flushPendingViews();
                disablePending();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Registers a camera-type device and gives each axis pair and relative pair a passive, toggled
     * IMAGE_ABS or IMAGE_REL component. byteNum numbers both kinds in one sequence, so names and
     * suffixes continue across them. Ids join the two codes' enum names with an underscore; a code
     * with no enum value shows as null.
     */
    private synchronized void addImageDevice(InputSource2 device) {
        int byteNum = 0;
        this.deviceCounter++;
        registerDevice(device);
        int color = MappingFactory.colorFor(device.getDescription(), this.deviceCounter);
        String name = device.getLabel() != null ? device.getLabel().toUpperCase(Locale.US) : "";
        View layout = KeyMapperService.setViewTags(this.service.createLabelView(R.layout.view_item_device_header, this.service.getString(R.string.setup_component_event_input_device) + name, Integer.valueOf(color)), this, device);
        setDeviceIcon(layout, device);
        layout.setTag(R.string.tag_input_device_wrapper_header, Boolean.valueOf(true));
        DeviceFilter filter = new IdentityFilter(device);

        for (AxisPair pair : device.getIdentity().getAxisPairs()) {
            KeyMapperComponent kms = createAxisStrategy(byteNum, byteNum, 0, ComponentKind.IMAGE_ABS, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, device.isAdvanced());

            byteNum++;

            AxisCode a1 = AxisCode.fromCode(pair.first.code);
            AxisCode a2 = AxisCode.fromCode(pair.second.code);

            kms.setId("combi,axes,passive,camera:" + a1 + "_" + a2);
            kms.toggled = true;
            kms.passive = true;

            addComponent(kms);
        }

        for (Macro pair : device.getIdentity().getMacros()) {
            KeyMapperComponent kms = createAxisStrategy(byteNum, byteNum, 0, ComponentKind.IMAGE_REL, "event_strategy." + device.getDescription(), "event_strategy." + device.getDeviceName(), this.service, filter, color, pair, device.isAdvanced());

            byteNum++;

            RelAxis a1 = RelAxis.fromCode(pair.first.code);
            RelAxis a2 = RelAxis.fromCode(pair.second.code);

            kms.setId("combi,rels,passive,camera:" + a1 + "_" + a2);
            kms.toggled = true;
            kms.passive = true;

            addComponent(kms);
        }

        this.service.flushPendingViews();
        disablePending();
    }

    /**
     * Gives the key sequencer device a header and four passive, toggled buttons s0 to s3, keyed
     * BTN_A plus 0 to 3, with KeyCode.DUMMY when that lookup throws. Ids count from 1, from
     * single,sequence:1 to single,sequence:4, and each button is bound to a new KeySequence.
     */
    private synchronized void addSequenceDevice(KeySequencerAction sequencer) {
        this.deviceCounter++;
        registerDevice(sequencer);
        int color = MappingFactory.colorFor("KEY_SEQUENCER", this.deviceCounter);

        View layout = KeyMapperService.setViewTags(this.service.createLabelView(R.layout.view_item_device_header, this.service.getString(R.string.setup_component_event_input_device) + "KEY_SEQUENCER", Integer.valueOf(color)), this, sequencer);
        setDeviceIcon(layout, sequencer);
        layout.setTag(R.string.tag_input_device_wrapper_header, Boolean.valueOf(true));
        DeviceFilter filter = new IdentityFilter(sequencer);

        int byteNum = 0;
        int index = 0;
        while (byteNum < 4) {
            String name = "s" + byteNum;
            KeyCode code;

            try {
                code = KeyCode.fromCode(KeyCode.BTN_A.code + byteNum);
            } catch (Exception ee) {
                code = KeyCode.DUMMY;
            }

            int nextIndex = index + 1;
            KeyMapperComponent kms = createButtonFromBinding(index, "event_strategy." + sequencer.getDescription(), "event_strategy." + sequencer.getDeviceName(), name, code, this.service, filter, color, new KeySequence(), true);

            kms.setId("single,sequence:" + nextIndex);
            kms.passive = true;
            kms.toggled = true;

            addComponent(kms);
            byteNum++;
            index = nextIndex;
        }

        this.service.flushPendingViews();
        disablePending();
    }

    /**
     * Builds the components of a touch screen: touch area sticks, touch buttons, one button per
     * key binding, and a system area for swipes. The product_tincorekeymapper_touch_controls
     * feature gives 3 areas and 12 buttons instead of 1 and 2. A device whose upper-cased label is
     * in the ignore resource list gets nothing and is not registered.
     */
    private synchronized void addTouchDevice(final InputSource2 inputDevice) {
        KernelInputDevice kernelDevice = (KernelInputDevice) inputDevice;

        String name;
        if (kernelDevice.getLabel() != null) {
            name = kernelDevice.getLabel().toUpperCase(Locale.US);
        } else {
            name = "";
        }
        Context context = this.service;

        // The ignore set is built from resources on first use and kept in
        // InputDevices.deviceNames.
        if (InputDevices.deviceNames == null) {
            InputDevices.deviceNames = new HashSet<String>(Arrays.asList(context.getResources().getStringArray(R.array.input_device_touch_widget_ignore)));
        }
        if (!InputDevices.deviceNames.contains(name)) {
            this.deviceCounter++;
            registerDevice(inputDevice);
            int color = MappingFactory.colorFor(kernelDevice.getDescription(), this.deviceCounter);

            View layout = KeyMapperService.setViewTags(this.service.createLabelView(R.layout.view_item_device_header, this.service.getString(R.string.setup_component_event_input_device) + name, Integer.valueOf(color)), this, kernelDevice);
            setDeviceIcon(layout, inputDevice);
            layout.setTag(R.string.tag_input_device_wrapper_header, Boolean.valueOf(true));

            Button button = (Button) layout.findViewWithTag("label");

            // Tapping the header or its label opens the device configuration dialog through a
            // main-thread post. InputDeviceDialog.shown is set before the post, so further taps do
            // nothing while it stays true.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (!InputDeviceDialog.shown) {
                        InputDeviceDialog dialog = new InputDeviceDialog();
                        InputSource2 device2 = inputDevice;
                        KeyMapperService service = DeviceDiscoveryManager.this.service;
                        if (!InputDeviceDialog.shown) {
                            InputDeviceDialog.shown = true;
                            new Handler(Looper.getMainLooper()).post(new DeviceConfigDialogTask(dialog, service, device2));
                        }
                    }
                }
            };

            button.setOnClickListener(listener);
            layout.setOnClickListener(listener);

            // Half of 48 dp serves as both width and height of the touch grid and areas; at a 2x
            // density, 96 px becomes 48.
            int bw = UiUtil.dpToPx(48, this.service) / 2;
            int bh = UiUtil.dpToPx(48, this.service) / 2;

            DeviceFilter filter = new IdentityFilter(inputDevice);

            int byteNum = 0;
            int i = 0;
            // i and byteNum rise together, so i is also count2: the first area uses the DPAD keys,
            // the second I/K/J/L, the third W/S/A/D. The second and third areas read Z/RZ and
            // HAT_X/HAT_Y instead of the X/Y that createAxisStrategy sets.
            while (i < (AppSettings.isFeatureEnabled("product_tincorekeymapper_touch_controls") ? 3 : 1)) {
                int nextByteNum = byteNum + 1;
                KeyMapperComponent kms = createAxisStrategy(byteNum, byteNum, i, ComponentKind.AREA, "event_strategy." + inputDevice.getDescription(), "event_strategy." + inputDevice.getDeviceName(), this.service, filter, color, new TouchGridAxis(kernelDevice, bw, bh), inputDevice.isAdvanced());

                if (byteNum == 1) {
                    kms.touchId = AxisCode.Z.toString();
                    kms.extraId = AxisCode.RZ.toString();
                } else if (byteNum == 2) {
                    kms.touchId = AxisCode.HAT_X.toString();
                    kms.extraId = AxisCode.HAT_Y.toString();
                }

                kms.setId(KeyNames.axesTouchKey(i));
                kms.passive = true;
                kms.toggled = true;

                addComponent(kms);
                i++;
                byteNum = nextByteNum;
            }

            // Touch buttons t0, t1 and so on are keyed BTN_A plus their number. index carries on
            // into the key buttons below, so button numbers stay distinct within the device.
            int index = 0;
            int touchNum = 0;
            while (touchNum < (AppSettings.isFeatureEnabled("product_tincorekeymapper_touch_controls") ? 12 : 2)) {
                String name2 = "t" + touchNum;
                KeyCode code;

                try {
                    code = KeyCode.fromCode(KeyCode.BTN_A.code + touchNum);
                } catch (Exception e) {
                    code = KeyCode.DUMMY;
                }

                int nextIndex = index + 1;
                KeyMapperComponent kms = createButtonFromBinding(index, "event_strategy." + kernelDevice.getDescription(), "event_strategy." + inputDevice.getDeviceName(), name2, code, this.service, filter, color, new TouchArea(kernelDevice, bw, bh), inputDevice.isAdvanced());

                kms.setId("single,touch:" + nextIndex);
                kms.passive = true;
                kms.toggled = true;

                addComponent(kms);
                touchNum++;
                index = nextIndex;
            }

            boolean powerOff = AppSettings.getBoolean("setup_power_device_enable", true);
            List<KeyBinding> keyBindings = ControllerKeyMaps.filterBindings(inputDevice, AppSettings.getBoolean("setup_manage_unknown_keycodes", false));
            boolean advanced = inputDevice.isAdvanced();

            Map<KeyCode, KeyCode> remap = ControllerKeyMaps.mapForDevice(inputDevice);

            // Here hidden bindings and bindings with no remapped key still become buttons. The
            // caption is the raw key's label, or b plus the button index for unknown codes, and
            // the id falls back to the caption when remapKey gives null.
            for (KeyBinding keyBinding : keyBindings) {
                KeyCode code2 = KeyCode.fromCode(keyBinding.code);

                String buttonVale;
                if (code2 != null) {
                    buttonVale = code2.getLabel();
                } else {
                    buttonVale = "b" + index;
                }

                KeyCode nativeKey = ControllerKeyMaps.remapKey(code2, remap);
                String name3;
                if (nativeKey != null) {
                    name3 = nativeKey.toString();
                } else {
                    name3 = buttonVale;
                }

                int nextIndex = index + 1;
                KeyMapperComponent kms = createButtonFromBinding(index, "event_strategy." + inputDevice.getDescription(), "event_strategy." + inputDevice.getDeviceName(), buttonVale, nativeKey, this.service, filter, color, keyBinding, advanced);

                if (kms.isDisplayed()) {
                    if (code2 != null && code2.isSecondary) {
                        kms.setId("single,button:" + name3);
                        kms.toggled = powerOff;
                    } else {
                        kms.setId("single,button,passive:" + name3);
                        kms.toggled = true;
                    }
                } else {
                    kms.setId("single,button:" + name3);
                }

                addComponent(kms);
                index = nextIndex;
            }

            // 999 as count and count2 gives the system area its own name and the DPAD keys. It
            // starts untoggled with swipeEnabled set, which createAction turns into a service
            // action in the multitouch modes.
            KeyMapperComponent kms = createAxisStrategy(999, 999, 999, ComponentKind.AREA, "event_strategy." + inputDevice.getDescription(), "event_strategy." + inputDevice.getDeviceName(), this.service, filter, color, new TouchGridAxis(kernelDevice, bw, bh), inputDevice.isAdvanced());
            kms.setId("multiouch_system");
            kms.swipeEnabled = true;
            kms.passive = true;
            kms.toggled = false;

            addComponent(kms);

            TouchPositions.updateTouchPositions(this.service);

            this.service.flushPendingViews();

            disablePending();
        }
    }

    /**
     * Adds the device to the managed set and gives it the lowest index not yet used by a managed device of the same type.
     */
    private String registerDevice(InputSource2 device) {
        DeviceType type = device.getType();
        this.managedDevices.add(device);

        // The device's own current slot counts as taken. Example: gamepads in slots 0 and 2 plus a
        // new gamepad: slot 1 is the first free index and is set. If no index below the managed
        // count is free, the device keeps its slot.
        for (int i = 0; i < this.managedDevices.size(); i++) {
            boolean taken = false;

            for (InputSource2 otherDevice : this.managedDevices) {
                if (type.equals(otherDevice.getType()) && otherDevice.getSlot() == i) {
                    taken = true;
                    break;
                }
            }

            if (!taken) {
                device.setValue(i);
                break;
            }
        }
        return device.getDeviceName();
    }

    /**
     * Takes the device setup views from the service's layout and listens to them. The preferences,
     * the vibrator and the three key sequences with their buttons are set here too. The service
     * calls this once its views exist, before the first refreshComponents.
     */
    public final void initViews() {
        this.preferences = AppSettings.getPreferences();
        // From here on, preference changes reach onSharedPreferenceChanged, including the ones
        // this class writes itself.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        this.vibrator = (Vibrator) this.service.getSystemService(Context.VIBRATOR_SERVICE);
        this.keyStrategyA = bindSequenceButton(new RefreshAction(this), R.id.setup_invoke_toolbox_sequence, "setup_invoke_toolbox_sequence", AppSettings.getDiscoverySequenceA());
        this.keyStrategyB = bindSequenceButton(new ToggleAction(this), R.id.setup_invoke_default_profile_sequence, "setup_invoke_default_profile_sequence", AppSettings.getDiscoverySequenceB());
        this.keyStrategyC = bindSequenceButton(new DisableAction(this), R.id.setup_invoke_disable_sequence, "setup_invoke_disable_sequence", AppSettings.getEmptySequence());

        this.statusText = (TextView) this.service.findRootViewById(R.id.setup_net_server_state);
        // The four output transforms are set by setOutputTouchDevice for the selected device.
        this.outInvertXCheck = bindCheck(R.id.setup_out_invert_x, null, false);
        this.outInvertYCheck = bindCheck(R.id.setup_out_invert_y, null, false);
        this.outSwapScaleCheck = bindCheck(R.id.setup_out_swap_scale, null, false);
        this.outSwapXyCheck = bindCheck(R.id.setup_out_swap_xy, null, false);
        // Each box is loaded from its key with the given default. onModifiers and onChangeSet read
        // the same keys through AppSettings with the same defaults, e.g.
        // setup_bluetooth_device_enable true and setup_sensor_device_enable false, so the defaults
        // must be changed together.
        this.touchKeyComboCheck = bindCheck(R.id.setup_touch_key_combo_device_enable, "setup_touch_key_combo_device_enable", true);
        this.sensorCheck = bindCheck(R.id.setup_sensor_device_enable, "setup_sensor_device_enable", false);
        this.bluetoothCheck = bindCheck(R.id.setup_bluetooth_device_enable, "setup_bluetooth_device_enable", true);
        this.bluetoothServiceCheck = bindCheck(R.id.setup_bluetooth_service_managed, "setup_bluetooth_service_managed", false);
        this.mergeUdlrCheck = bindCheck(R.id.setup_device_key_merge_udlr, "setup_device_key_merge_udlr", true);
        this.mergeIkjlCheck = bindCheck(R.id.setup_device_key_merge_ikjl, "setup_device_key_merge_ikjl", true);
        this.mergeWsadCheck = bindCheck(R.id.setup_device_key_merge_wsad, "setup_device_key_merge_wsad", true);
        this.pointerCheck = bindCheck(R.id.setup_pointer_device_enable, "setup_pointer_device_enable", true);
        this.multitouchCheck = bindCheck(R.id.setup_multitouch_device_enable, "setup_multitouch_device_enable", true);
        this.imageCheck = bindCheck(R.id.setup_image_device_enable, "setup_image_device_enable", false);
        this.powerCheck = bindCheck(R.id.setup_power_device_enable, "setup_power_device_enable", true);
        this.netCheck = bindCheck(R.id.setup_net_device_enable, "setup_net_device_enable", false);
        this.netServerCheck = bindCheck(R.id.setup_net_server_enable, "setup_net_server_enable", false);

        // This box and the two size fields are bound by AppSettings without this listener, so
        // onCheckedChanged does not see them; -1 is the default size.
        this.mergeCheck = (CheckBox) this.service.findRootViewById(R.id.setup_screen_device_force_dimension_enable);
        AppSettings.bindCheckBox(this.mergeCheck, "setup_screen_device_force_dimension_enable", false);
        this.axisLabelX = (EditText) this.service.findRootViewById(R.id.setup_screen_device_force_dimension_x);
        AppSettings.bindEditText(this.axisLabelX, "setup_screen_device_force_dimension_x", -1);
        this.axisLabelY = (EditText) this.service.findRootViewById(R.id.setup_screen_device_force_dimension_y);
        AppSettings.bindEditText(this.axisLabelY, "setup_screen_device_force_dimension_y", -1);

        // onClick starts screen calibration from this button; the two reset buttons have their own
        // listeners.
        this.calibrateButton = (Button) this.service.findRootViewById(R.id.setup_screen_calibrate);
        this.calibrateButton.setOnClickListener(this);
        this.service.findRootViewById(R.id.setup_engine_reset).setOnClickListener(new ApplyClickListener(this));
        this.service.findRootViewById(R.id.setup_bluetooth_reset).setOnClickListener(new ResetBluetoothListener(this));

        // Listeners are attached before any progress is set, so changes from setProgress reach
        // them. syncSettings then loads the three engine bars from EngineController and
        // setup_engine_b_index.
        this.firstIndexSeek = bindSeek(R.id.setup_engine_c_index, new SensitivitySeekListener(this));
        this.secondIndexSeek = bindSeek(R.id.setup_engine_k_index, new DeadZoneSeekListener(this));
        this.engineBIndexSeek = bindSeek(R.id.setup_engine_b_index, new ScaleSeekListener(this));
        this.intervalSeek = bindSeek(R.id.setup_net_port_scan_timeout, new PreferenceSeekListener(this));
        this.intervalSeek.setProgress(AppSettings.getInt("setup_net_port_scan_timeout", 5000));
        syncSettings();

        // The device lists are filled by refreshDeviceSpinners as devices come and go.
        this.touchSpinner = (SystemDialogSpinner) this.service.findRootViewById(R.id.screen_output_touch_device_name);
        // bindSpinner makes this the item listener of every spinner it binds, so onItemSelected
        // tells them apart by parent.
        this.touchAdapter = bindSpinner(this.touchSpinner, new ArrayList<String>());
        this.injectKbSpinner = (SystemDialogSpinner) this.service.findRootViewById(R.id.setup_inject_key_device_name);
        this.injectKbAdapter = bindSpinner(this.injectKbSpinner, new ArrayList<String>());
        this.injectMouseDeviceSpinner = (SystemDialogSpinner) this.service.findRootViewById(R.id.setup_inject_mouse_device_name);
        this.injectMsAdapter = bindSpinner(this.injectMouseDeviceSpinner, new ArrayList<String>());

        // The four gamepad mode spinners share one list of names. The first defaults to TORROLIX
        // and the others to NONE, the same defaults onItemSelected compares against.
        List<String> modes = Arrays.asList(this.service.getResources().getStringArray(R.array.setup_gamepad_vitual_mode));
        this.gamepadModeSpinner1 = (SystemDialogSpinner) this.service.findRootViewById(R.id.setup_gamepad_vitual_mode);
        bindSpinner(this.gamepadModeSpinner1, modes);
        UiUtil.setViewValueText(this.gamepadModeSpinner1, AppSettings.getString("setup_gamepad_vitual_mode", "TORROLIX"));
        this.gamepadModeSpinner2 = (SystemDialogSpinner) this.service.findRootViewById(R.id.setup_gamepad_vitual_mode_1);
        bindSpinner(this.gamepadModeSpinner2, modes);
        UiUtil.setViewValueText(this.gamepadModeSpinner2, AppSettings.getString("setup_gamepad_vitual_mode_1", "NONE"));
        this.gamepadModeSpinner3 = (SystemDialogSpinner) this.service.findRootViewById(R.id.setup_gamepad_vitual_mode_2);
        bindSpinner(this.gamepadModeSpinner3, modes);
        UiUtil.setViewValueText(this.gamepadModeSpinner3, AppSettings.getString("setup_gamepad_vitual_mode_2", "NONE"));
        this.gamepadModeSpinner4 = (SystemDialogSpinner) this.service.findRootViewById(R.id.setup_gamepad_vitual_mode_3);
        bindSpinner(this.gamepadModeSpinner4, modes);
        UiUtil.setViewValueText(this.gamepadModeSpinner4, AppSettings.getString("setup_gamepad_vitual_mode_3", "NONE"));

        // The overlay orientation list holds the names of OverlayController.screenOrientations,
        // in the same order.
        this.modifierList = (SettingEditList) this.service.findRootViewById(R.id.setup_screen_orientation_set);
        this.modifierList.setEntries(R.array.screen_orientation_set);
        this.modifierList.setLabel(R.string.setup_screen_orientation);
        this.modifierList.setOnItemSelectedListener(new ServiceSpinnerListener(this, this.service));
        // updateMappings sets the same unspecified value again after each mapping update.
        UiUtil.setViewValueText(this.modifierList, OverlayController.orientationUnspecified);

        this.outputDeviceList = (SettingEditList) this.service.findRootViewById(R.id.setup_net_output_device);
        // refreshOutputDevices fills this list. Its selections go to SpinnerSelectListener, not
        // onItemSelected.
        this.outputDeviceAdapter = new ArrayAdapter<String>(this.service, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        this.outputDeviceList.setAdapter(this.outputDeviceAdapter);
        this.outputDeviceList.setLabel(this.outputDeviceList.getText().toString());
        this.outputDeviceList.setOnItemSelectedListener(new SpinnerSelectListener(this));
    }

    /**
     * A null key leaves the box as laid out; the output transform boxes use this because
     * setOutputTouchDevice sets them per touch device.
     */
    private CheckBox bindCheck(int id, String key, boolean value) {
        CheckBox check = (CheckBox) this.service.findRootViewById(id);
        if (key != null) {
            check.setChecked(this.preferences.getBoolean(key, value));
        }
        check.setOnCheckedChangeListener(this);
        return check;
    }

    private SeekBar bindSeek(int id, SeekBar.OnSeekBarChangeListener listener) {
        SeekBar seek = (SeekBar) this.service.findRootViewById(id);
        seek.setOnSeekBarChangeListener(listener);
        return seek;
    }

    /**
     * ArrayAdapter wraps the given list. The device spinners pass empty ArrayLists that the
     * adapter's add and insert then grow; the gamepad spinners share a fixed-size Arrays.asList
     * list, so adding to their adapters would throw.
     */
    private ArrayAdapter<String> bindSpinner(SystemDialogSpinner spinner, List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.service, android.R.layout.simple_spinner_item, items);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        return adapter;
    }

    /**
     * The text loads from settings with value as the default. Edited text is upper-cased in the
     * root locale before it is saved. The button shows the text only while the sequence is
     * selected, and a configure prompt otherwise. The view at buttonId must be a Button.
     */
    public final KeySequence bindSequenceButton(final KeySequence sequence, int buttonId, final String key, String value) {
        sequence.configText = AppSettings.getString(key, value);

        final Button button = (Button) this.service.findRootViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SequenceEditorDialog.show(sequence.configText, new SequenceEditorDialog.SequenceCallback() {
                    @Override
                    public final void onSequence(String sequence2) {
                        // Locale.ROOT makes the upper-casing the same whatever language the device
                        // uses.
                        sequence.configText = sequence2.toUpperCase(Locale.ROOT);
                        AppSettings.setString(key, sequence.configText);

                        if (sequence.isSelected()) {
                            button.setText(sequence.configText);
                        } else {
                            button.setText(R.string.general_configure_click);
                        }
                    }
                }, DeviceDiscoveryManager.this.service);
            }
        });

        if (sequence.isSelected()) {
            button.setText(sequence.configText);
        } else {
            button.setText(R.string.general_configure_click);
        }

        return sequence;
    }

    /**
     * Rebuilds the event lookup: the maps and the accepted sequences are cleared, the three
     * sequences are parsed again, and bindComponents builds every action anew. It needs initViews
     * first because it reads the key sequences.
     */
    public final void refreshComponents() {
        this.keyInputs.clear();
        this.absInputs.clear();
        this.relInputs.clear();
        this.inputsByDevice.clear();
        this.keyStrategyConfigs.clear();

        // With the counter back at 0, the first passthrough POWER press after a rebuild is
        // forwarded.
        this.powerCounter = 0;

        // The order C, B, A is the order advanceSequences walks. A sequence whose parseConfig
        // returns false is left out and does not advance.
        if (this.keyStrategyC.parseConfig((Control) null)) {
            this.keyStrategyConfigs.add(this.keyStrategyC);
        }
        if (this.keyStrategyB.parseConfig((Control) null)) {
            this.keyStrategyConfigs.add(this.keyStrategyB);
        }
        if (this.keyStrategyA.parseConfig((Control) null)) {
            this.keyStrategyConfigs.add(this.keyStrategyA);
        }
        bindComponents();
    }

    /**
     * Builds the engine action of every control from its mode and files it where the device
     * events look it up: the source's descriptor plus the event code (keys, abs and rel events),
     * and the source's list that onFlush runs. A control whose mode builds no action stays
     * unmapped.
     */
    private void bindComponents() {
        // The factory's count restarts with every rebuild.
        this.deviceLabelMap.resetCount();
        // copies: discovery adds controls and devices on its own thread meanwhile
        for (KeyMapperComponent component : new ArrayList<KeyMapperComponent>(this.components)) {
            InputSource2 source = null;
            for (InputSource2 device : new ArrayList<InputSource2>(this.managedDevices)) {
                // The first managed device the component's filter matches becomes its source. A
                // component with no matching device gets no action.
                if (source == null && component.touchState != null && component.touchState.matches(device)) {
                    source = device;
                }
            }
            // An override mode set on the component wins over the mode the component reports.
            OperationMode mode = component.overrideMode != null ? component.overrideMode : component.getMode();
            if (component.binding instanceof TouchArea && (component.hasResizeHandles() || component.isButton())) {
                // a touch screen's area takes the rectangle its handles give, a touch button the one
                // it is shown in around its position, in the device's coordinates
                TouchArea area = (TouchArea) component.binding;
                // A touch button's rectangle is centered on its position. Example: posX 500, posY
                // 300, 100 x 60 px give the rectangle from 450,270 to 550,330.
                Rect shown = component.hasResizeHandles() ? component.bounds : new Rect(component.posX - component.getWidthPx() / 2,
                        component.posY - component.getHeightPx() / 2, component.posX + component.getWidthPx() / 2, component.posY + component.getHeightPx() / 2);
                area.setUp(shown, UiUtil.getFullScreenNativeDimensions(false, this.service), AppSettings.isInvertX(area.device),
                        AppSettings.isInvertY(area.device), AppSettings.isSwapXY(area.device), AppSettings.isSwitchOrientation(area.device));
            }
            Control action = source == null || mode == null || component.binding == null ? null : createAction(component, mode, source);
            if (action != null) {
                String descriptor = source.getDescription();
                InputSource binding = component.binding;
                if (binding instanceof KeyBinding) {
                    this.keyInputs.put(descriptor + ((KeyBinding) binding).code, action);
                } else if (binding instanceof ComponentGroup) {
                    ComponentGroup pad = (ComponentGroup) binding;
                    // A pad files the same action under all four key codes, so any of them
                    // triggers it.
                    for (KeyBinding key : new KeyBinding[]{pad.up, pad.down, pad.left, pad.right}) {
                        this.keyInputs.put(descriptor + key.code, action);
                    }
                } else if (binding instanceof AxisPair) {
                    // Both codes of a pair map to the one action. A later component with the same
                    // descriptor and code replaces the earlier map entry, while inputsByDevice
                    // keeps both actions.
                    this.absInputs.put(descriptor + ((AxisPair) binding).first.code, action);
                    this.absInputs.put(descriptor + ((AxisPair) binding).second.code, action);
                } else if (binding instanceof Macro) {
                    this.relInputs.put(descriptor + ((Macro) binding).first.code, action);
                    this.relInputs.put(descriptor + ((Macro) binding).second.code, action);
                } else if (binding instanceof Axis) {
                    this.absInputs.put(descriptor + ((Axis) binding).code, action);
                } else if (binding instanceof Axis2) {
                    this.relInputs.put(descriptor + ((Axis2) binding).code, action);
                }
                if (!this.inputsByDevice.containsKey(source)) {
                    this.inputsByDevice.put(source, new ArrayList<Control>());
                }
                this.inputsByDevice.get(source).add(action);
            }
        }
    }

    /**
     * The factory each mode names, with the output device the mode writes to. The _1.._3 modes
     * pick the joystick of that index; the three flags are the control's x-invert, y-invert and
     * swap settings.
     */
    private Control createAction(KeyMapperComponent c, OperationMode mode, InputSource2 source) {
        // Example: STICK_JOYSTICK_2 ends in _2, so joystick is 2; a mode without such a suffix
        // uses 0. getJoystickDevice clamps the index to the last joystick present.
        int joystick = mode.name().matches(".*_[1-3]") ? mode.name().charAt(mode.name().length() - 1) - '0' : 0;
        boolean invertX = c.reversedAxis;
        boolean invertY = c.sticky;
        boolean swap = c.holdToRepeat;
        switch (mode) {
            case BUTTON_TOUCH:
                // Touch modes write to getTouchDevice(false), which is the network device while
                // one is selected.
                return this.deviceLabelMap.createPointAction(c, invertX, invertY, swap, getTouchDevice(false));
            case BUTTON_TOUCH_AUTO:
                return EngineFactory.createAutofireTouchAction(c, getTouchDevice(false), this.service);
            case BUTTON_TOUCH_SLIDE:
            case BUTTON_TOUCH_SLIDE_SEEKER:
                return EngineFactory.createSlideAction(c, 0, getTouchDevice(false));
            case BUTTON_TOUCH_SWIPE:
                return EngineFactory.createSlideAction(c, 1, getTouchDevice(false));
            case BUTTON_TOUCH_SWIPE_DOUBLE:
                return EngineFactory.createSlideAction(c, 2, getTouchDevice(false));
            case BUTTON_TOUCH_PINCH_IN:
                return EngineFactory.createPinchAction(c, true, getTouchDevice(false));
            case BUTTON_TOUCH_PINCH_OUT:
                return EngineFactory.createPinchAction(c, false, getTouchDevice(false));
            case BUTTON_VIRTUAL_POINTER_TOUCH:
                return EngineFactory.createPointerTouchAction(c, getTouchDevice(false));
            case BUTTON_KEY:
            case BUTTON_FUNCTION:
                return EngineFactory.createKeyAction(c, getOutputDevice(false), getKeyboardDevice(), this.service);
            case BUTTON_KEY_AUTO:
                // The char argument tags the output kind: 'K' for keys, as fireKeyChar receives in
                // onKeyDown, 'J' for joystick actions and 'M' for mouse actions.
                return EngineFactory.createAutofireAction(c, getOutputDevice(false), 'K', this.service);
            case BUTTON_JOYSTICK:
            case BUTTON_JOYSTICK_1:
            case BUTTON_JOYSTICK_2:
            case BUTTON_JOYSTICK_3:
                return EngineFactory.createDefaultAction(c, getJoystickDevice(joystick, false), this.service);
            case BUTTON_JOYSTICK_AUTO:
            case BUTTON_JOYSTICK_AUTO_1:
            case BUTTON_JOYSTICK_AUTO_2:
            case BUTTON_JOYSTICK_AUTO_3:
                return EngineFactory.createDefaultAutofireAction(c, getJoystickDevice(joystick, false), this.service);
            case BUTTON_ANALOG:
            case BUTTON_ANALOG_1:
            case BUTTON_ANALOG_2:
            case BUTTON_ANALOG_3:
                return EngineFactory.createAnalogAxisAction(c, getJoystickDevice(joystick, false), this.service, 'J');
            case BUTTON_WHEEL_POSITIVE:
                return EngineFactory.createWheelUpAction(c, getMouseDevice(false));
            case BUTTON_WHEEL_NEGATIVE:
                return EngineFactory.createWheelDownAction(c, getMouseDevice(false));
            case MUTE:
                // MUTE builds its action on the input source itself, not on an output device.
                return EngineFactory.createBasicAction(c, source);
            case STICK_JOYSTICK:
            case STICK_JOYSTICK_1:
            case STICK_JOYSTICK_2:
            case STICK_JOYSTICK_3:
                return EngineFactory.createAnalogStickAction(c, invertX, invertY, swap, getJoystickDevice(joystick, false), this.service, 'J');
            case STICK_DPAD:
            case STICK_DPAD_1:
            case STICK_DPAD_2:
            case STICK_DPAD_3:
                return EngineFactory.createDpadAction(c, invertX, invertY, swap, getJoystickDevice(joystick, false), 'J');
            case STICK_KEY:
                return EngineFactory.createDpadAction(c, invertX, invertY, swap, getOutputDevice(false), 'K');
            case STICK_MOUSE:
                return EngineFactory.createPressAction(c, invertX, invertY, swap, getMouseDevice(false));
            case STICK_WHEEL:
                return EngineFactory.createWheelAction(c, invertX, invertY, swap, getMouseDevice(false));
            case STICK_TOUCH_POINTER:
                return this.deviceLabelMap.createTriggerAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_TOUCH_SPLIT:
                return this.deviceLabelMap.createQuadDirectionAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_TOUCH_SPLIT_EIGHT:
                return this.deviceLabelMap.createHatSwitchAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_ORIENTATION_SENSOR:
                // orientationDevice is null until onChangeSet sees an orientation sensor.
                return EngineFactory.createOrientationAction(c, invertX, invertY, swap, this.orientationDevice, this.service);
            case BUTTON_MOUSE:
                return EngineFactory.createMappedAction(c, getMouseDevice(false), getMouseDevice(false), this.service, 'M');
            case BUTTON_MOUSE_AUTO:
                return EngineFactory.createAutofireAction(c, getMouseDevice(false), 'M', this.service);
            case STICK_TOUCH_SPLIT_FOUR_TWO:
            case STICK_TOUCH_SWIPE:
                return this.deviceLabelMap.createQuadAxisAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_TOUCH_SPLIT_SLIDE:
                return this.deviceLabelMap.createQuadPressAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_TOUCH_PAD:
                return this.deviceLabelMap.createPadAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_TOUCH_POINTER_CENTER:
                return this.deviceLabelMap.createCenteringAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_TOUCH_POINTER_CIRCULAR:
                return this.deviceLabelMap.createTouchAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_TOUCH_POINTER_CENTER_BOUND:
                return this.deviceLabelMap.createTwoAxisAction(c, invertX, invertY, swap, getTouchDevice(false));
            case STICK_TOUCH_ABSOLUTE:
                return this.deviceLabelMap.createButtonAction(c, 0, 0, invertX, invertY, swap, getTouchDevice(false));
            case STICK_HYBRID_POINTER:
                return EngineFactory.createDirectionalAction(c, invertX, invertY, swap, 0, getTouchDevice(false), this.service.overlay);
            case STICK_MULTITOUCH_SYSTEM:
            case STICK_MULTITOUCH_DIRECT:
                // offered for every extended stick, but TouchAction reads a touch screen's area; the
                // system area swipes to BACK, HOME, the launcher or the toolbox instead
                if (c.swipeEnabled) {
                    return EngineFactory.createServiceAction(c, getOutputDevice(false), this.service.overlay, this.service);
                }
                return c.binding instanceof TouchGridAxis ? EngineFactory.createTypedAction(c, getTouchDevice(false), this.service.overlay) : null;
            // DISABLED and any other mode not listed give null, which leaves the component
            // unmapped.
            default:
                return null;
        }
    }

    /**
     * Takes the four bindings out of the list and groups them as a pad, or returns null if any of them is missing.
     */
    private static ComponentGroup findDpadKeys(KeyCode key1, KeyCode key2, KeyCode key3, KeyCode key4, List<KeyBinding> keyBindings) {
        KeyBinding c1 = findKeyEntry(keyBindings, key1);
        KeyBinding c2 = findKeyEntry(keyBindings, key2);
        KeyBinding c3 = findKeyEntry(keyBindings, key3);
        KeyBinding c4 = findKeyEntry(keyBindings, key4);

        final ComponentGroup pair;

        // The list is changed only when all four keys are present; a partial set leaves it
        // untouched for the single-button loop.
        if ((c1 != null) && (c2 != null) && (c3 != null) && (c4 != null)) {
            keyBindings.remove(c1);
            keyBindings.remove(c2);
            keyBindings.remove(c3);
            keyBindings.remove(c4);

            pair = new ComponentGroup(c1, c2, c3, c4);
        } else {
            pair = null;
        }

        return pair;
    }

    /**
     * Builds a stick component with a frame, a center, corners and eight direction children, all
     * named from the two prefixes plus stick and count, and registers it with the service and in
     * components. keyCount goes into the shown suffix and count2 picks the keys the four
     * directions send. Example: prefix event_strategy.pad, count 3, DIGIPAD, keyCount 1 give the
     * name event_strategy.padstick3 and the suffix d1.
     */
    private KeyMapperComponent createAxisStrategy(final int count,
                                                  final int keyCount,
                                                  final int count2,
                                                  final ComponentKind kind,
                                                  final String prefix1,
                                                  final String prefix2,
                                                  KeyMapperService service,
                                                  final DeviceFilter filter,
                                                  final int cId,
                                                  final InputSource source,
                                                  final boolean locked) {
        String sufix;

        switch (kind) {
            case DIGIPAD:
                sufix = "d" + keyCount;
                break;
            case RELATIVE:
                sufix = "r" + keyCount;
                break;
            case IMAGE_ABS:
                sufix = "i" + keyCount;
                break;
            case IMAGE_REL:
                sufix = "i" + keyCount;
                break;
            case ORIENTATION:
                sufix = "o" + keyCount;
                break;
            default:
                sufix = String.valueOf(keyCount);
                break;
        }

        String id1 = prefix1 + this.stickPrefix + count;
        String id2 = prefix2 + this.stickPrefix + count;

        KeyMapperComponent stick = new KeyMapperComponent(null);

        stick.locked = locked;
        stick.name = id1;
        stick.keyLabel = id2;
        stick.clickMode = this;
        stick.touchState = filter;
        stick.stick = true;
        stick.label = id1;
        stick.displayName = sufix;
        stick.layer = 48;
        stick.panel = Decoration.COMBI;

        stick.fallbackWidth = 128;
        stick.fallbackHeight = 128;

        stick.keyColor = cId;
        // The size fields are filled in pairs from one another: padding and group 5, cornerSize
        // and minValue 25, deadZone and rangeEnd 1.
        stick.padding = 5;
        stick.group = stick.padding;
        stick.cornerSize = 25;
        stick.minValue = stick.cornerSize;
        stick.deadZone = 1;
        stick.rangeEnd = stick.deadZone;
        stick.ignoreInput = true;

        KeyMapperComponent tl = MappingFactory.copyMapping(id1, id2, "_tl", stick.displayName, Decoration.TOPLEFT, stick.label, filter, this, cId, locked, stick);
        KeyMapperComponent ce = MappingFactory.copyMapping(id1, id2, "_ce", stick.displayName, Decoration.CENTER, stick.label, filter, this, cId, locked, stick);
        KeyMapperComponent br = MappingFactory.copyMapping(id1, id2, "_br", stick.displayName, Decoration.BOTTOMRIGHT, stick.label, filter, this, cId, locked, stick);

        stick.topLeft = tl;
        stick.center = ce;
        stick.bottomRight = br;

        // Each direction child sits 100 away from center along one axis, e.g. up at (0, -100), and
        // its opacity bounds take the same two offset values.
        KeyMapperComponent up = MappingFactory.copyMapping(id1, id2, "_up", stick.displayName, Decoration.UP, stick.label, filter, this, cId, locked, stick);
        up.layer = 16;
        up.directional = true;
        up.offsetX = 0;
        up.offsetY = -100;
        up.maxOpacity = up.offsetX;
        up.minOpacity = up.offsetY;

        KeyMapperComponent down = MappingFactory.copyMapping(id1, id2, "_down", stick.displayName, Decoration.DOWN, stick.label, filter, this, cId, locked, stick);
        down.layer = 16;
        down.directional = true;
        down.offsetX = 0;
        down.offsetY = 100;
        down.maxOpacity = down.offsetX;
        down.minOpacity = down.offsetY;

        KeyMapperComponent left = MappingFactory.copyMapping(id1, id2, "_left", stick.displayName, Decoration.LEFT, stick.label, filter, this, cId, locked, stick);
        left.layer = 16;
        left.directional = true;
        left.offsetX = -100;
        left.offsetY = 0;
        left.maxOpacity = left.offsetX;
        left.minOpacity = left.offsetY;

        KeyMapperComponent right = MappingFactory.copyMapping(id1, id2, "_right", stick.displayName, Decoration.RIGHT, stick.label, filter, this, cId, locked, stick);
        right.layer = 16;
        right.directional = true;
        right.offsetX = 100;
        right.offsetY = 0;
        right.maxOpacity = right.offsetX;
        right.minOpacity = right.offsetY;

        stick.up = up;
        stick.down = down;
        stick.left = left;
        stick.right = right;

        KeyMapperComponent tr = MappingFactory.copyMapping(id1, id2, "_upright", stick.displayName, Decoration.UPRIGHT, stick.label, filter, this, cId, locked, stick);
        tr.layer = 16;
        KeyMapperComponent tl2 = MappingFactory.copyMapping(id1, id2, "_upleft", stick.displayName, Decoration.UPLEFT, stick.label, filter, this, cId, locked, stick);
        tl2.layer = 16;
        KeyMapperComponent br2 = MappingFactory.copyMapping(id1, id2, "_downright", stick.displayName, Decoration.DOWNRIGHT, stick.label, filter, this, cId, locked, stick);
        br2.layer = 16;
        KeyMapperComponent bl2 = MappingFactory.copyMapping(id1, id2, "_downleft", stick.displayName, Decoration.DOWNLEFT, stick.label, filter, this, cId, locked, stick);
        bl2.layer = 16;

        stick.upRight = tr;
        stick.upLeft = tl2;
        stick.downRight = br2;
        stick.downLeft = bl2;
        stick.binding = source;
        stick.kind = kind;
        stick.device = null;

        InputSource binding = stick.binding;

        // A negative count2 with a pad binding sends the pad's own key codes. Otherwise 1 to 4
        // choose I/K/J/L, W/S/A/D, the numpad arrows or G/B/V/N, and any other value the DPAD
        // keys.
        if ((count2 < 0) && (binding != null) && (binding instanceof ComponentGroup)) {
            ComponentGroup pair = (ComponentGroup) binding;
            stick.up.device = KeyCode.fromCode(pair.up.code);
            stick.down.device = KeyCode.fromCode(pair.down.code);
            stick.left.device = KeyCode.fromCode(pair.left.code);
            stick.right.device = KeyCode.fromCode(pair.right.code);
        } else {
            switch (count2) {
                case 1:
                    stick.up.device = KeyCode.I;
                    stick.down.device = KeyCode.K;
                    stick.left.device = KeyCode.J;
                    stick.right.device = KeyCode.L;
                    break;
                case 2:
                    stick.up.device = KeyCode.W;
                    stick.down.device = KeyCode.S;
                    stick.left.device = KeyCode.A;
                    stick.right.device = KeyCode.D;
                    break;
                case 3:
                    stick.up.device = KeyCode.NUMPAD_8;
                    stick.down.device = KeyCode.NUMPAD_2;
                    stick.left.device = KeyCode.NUMPAD_4;
                    stick.right.device = KeyCode.NUMPAD_6;
                    break;
                case 4:
                    stick.up.device = KeyCode.G;
                    stick.down.device = KeyCode.B;
                    stick.left.device = KeyCode.V;
                    stick.right.device = KeyCode.N;
                    break;
                default:
                    stick.up.device = KeyCode.DPAD_UP;
                    stick.down.device = KeyCode.DPAD_DOWN;
                    stick.left.device = KeyCode.DPAD_LEFT;
                    stick.right.device = KeyCode.DPAD_RIGHT;
                    break;
            }
        }

        // Positions use the landscape size, with width as the longer side: a 1080x2400 screen
        // gives dx 1200 and dy 540. The children sit on an 80 px square whose corner is (dx, dy):
        // corners at its corners, directions at its edge midpoints, and the stick and its center
        // end at the middle.
        DisplayMetrics metrics = UiUtil.getDisplayMetrics(service);
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);

        int dx = width / 2;
        int dy = height / 2;

        MappingFactory.setPosition(dx + 40, dy + 40, stick);
        MappingFactory.setPosition(dx, dy, stick.topLeft);
        MappingFactory.setPosition(dx - 40, dy - 40, stick.center);
        MappingFactory.setPosition(dx + 80, dy + 80, stick.bottomRight);
        MappingFactory.setPosition(dx + 40, dy + 40, stick.center);

        MappingFactory.setPosition(dx + 40, dy, stick.up);
        MappingFactory.setPosition(dx + 40, dy + 80, stick.down);

        MappingFactory.setPosition(dx, dy + 40, stick.left);
        MappingFactory.setPosition(dx + 80, dy + 40, stick.right);

        MappingFactory.setPosition(dx, dy, stick.upLeft);
        MappingFactory.setPosition(dx + 80, dy, stick.upRight);

        MappingFactory.setPosition(dx, dy + 80, stick.downLeft);
        MappingFactory.setPosition(dx + 80, dy + 80, stick.downRight);

        // Defaults are X/Y for the axes and HWHEEL/WHEEL for relative codes; a pair binding
        // replaces them with its own codes. Both axis names are read before either is stored, so
        // an unknown code, whose fromCode result makes toString throw, keeps both defaults.
        stick.touchId = AxisCode.X.toString();
        stick.extraId = AxisCode.Y.toString();

        stick.labelText = RelAxis.REL_HWHEEL.toString();
        stick.hintText = RelAxis.REL_WHEEL.toString();

        if (stick.binding != null) {
            if (stick.binding instanceof AxisPair) {
                try {
                    AxisPair pair2 = (AxisPair) stick.binding;
                    String xName = AxisCode.fromCode(pair2.first.code).toString();
                    String yName = AxisCode.fromCode(pair2.second.code).toString();

                    stick.touchId = xName;
                    stick.extraId = yName;

                    // The second stick (keyCount 1) reads Z/RZ or RX/RY by getModeName(0) of the
                    // first output joystick: TORROLIX and modes P, O and M give Z/RZ, modes X and
                    // S give RX/RY. With no output joystick, getModeName throws on the empty list
                    // and the catch keeps the pair's own codes.
                    if ((kind == ComponentKind.STICK) && (keyCount == 1)) {
                        String mode = getModeName(0);

                        if (mode.equals("TORROLIX") || mode.equals("MODE P") || mode.equals("MODE O") || mode.equals("MODE M")) {
                            stick.touchId = AxisCode.Z.toString();
                            stick.extraId = AxisCode.RZ.toString();
                        } else if (mode.equals("MODE X") || mode.equals("MODE S")) {
                            stick.touchId = AxisCode.RX.toString();
                            stick.extraId = AxisCode.RY.toString();
                        }
                    }

                } catch (Exception e) {
                }

            } else if (stick.binding instanceof Macro) {
                try {
                    Macro pair2 = (Macro) stick.binding;

                    stick.labelText = RelAxis.fromCode(pair2.first.code).toString();
                    stick.hintText = RelAxis.fromCode(pair2.second.code).toString();

                } catch (Exception e) {
                }
            }
        }
        stick.movable = true;
        stick.resizable = true;
        stick.visible = true;

        // ignoreInput stays true only for STICK and ORIENTATION components bound to an axis pair
        // that is not a CameraRelativeAxis; every other component gets false.
        stick.ignoreInput = (kind.equals(ComponentKind.STICK) || kind.equals(ComponentKind.ORIENTATION)) && source instanceof AxisPair && !(source instanceof CameraDevice.CameraRelativeAxis);

        // The object registerComponent returns, not stick itself, is what is stored in components
        // and returned to the caller.
        KeyMapperComponent compos = service.registerComponent(stick);
        this.components.add(compos);
        return compos;
    }

    /**
     * Creates a button mapping named from a prefix plus btn plus count, centered on the screen,
     * registers it and adds it to components. touchId names the trigger axis it drives: BRAKE by
     * default and for Z, RX, BRAKE axes and BTN_L2 keys, GAS for RZ, RY, GAS axes and BTN_R2 keys.
     * labelText is REL_WHEEL unless a relative binding with a known code gives its own axis.
     */
    private KeyMapperComponent createButtonFromBinding(final int count, final String prefix1, final String prefix2, final String displayName, KeyCode key, KeyMapperService service, final DeviceFilter filter, final int cId, final InputSource binding, final boolean locked) {
        KeyMapperComponent strategy = MappingFactory.createMapping(prefix1 + this.btnPrefix + count, prefix2 + this.btnPrefix + count, displayName, key, filter, this, cId, locked, binding);

        Point day = UiUtil.getScreenSize(false, this.service);
        int x = day.x / 2;
        int y = day.y / 2;

        MappingFactory.setPosition(x, y, strategy);
        strategy.touchId = AxisCode.BRAKE.toString();

        strategy.labelText = RelAxis.REL_WHEEL.toString();

        if (strategy.binding != null) {
            if (strategy.binding instanceof Axis) {
                Axis doc = (Axis) strategy.binding;

                try {
                    AxisCode axisCode = AxisCode.fromCode(doc.code);

                    if (axisCode != null) {
                        if (axisCode.equals(AxisCode.Z) || axisCode.equals(AxisCode.RX) || axisCode.equals(AxisCode.BRAKE)) {
                            strategy.touchId = AxisCode.BRAKE.toString();
                        } else if (axisCode.equals(AxisCode.RZ) || axisCode.equals(AxisCode.RY) || axisCode.equals(AxisCode.GAS)) {
                            strategy.touchId = AxisCode.GAS.toString();
                        }
                    } else {
                        strategy.touchId = AxisCode.BRAKE.toString();
                    }

                } catch (Exception e) {
                    new StringBuilder("failed geting axes ").append(doc.code);
                    strategy.touchId = AxisCode.BRAKE.toString();
                }
            } else if (strategy.binding instanceof KeyBinding) {

                KeyBinding keyEntry = (KeyBinding) strategy.binding;

                if (keyEntry.code == KeyCode.BTN_L2.code) {
                    strategy.touchId = AxisCode.BRAKE.toString();
                } else if (keyEntry.code == KeyCode.BTN_R2.code) {
                    strategy.touchId = AxisCode.GAS.toString();
                }

            } else if (strategy.binding instanceof Axis2) {
                RelAxis relAxis = RelAxis.fromCode(((Axis2) strategy.binding).code);
                if (relAxis != null) {
                    strategy.labelText = relAxis.toString();
                }
            }
        }

        KeyMapperComponent compos = service.registerComponent(strategy);
        this.components.add(compos);

        return compos;
    }

    /**
     * Starts discovery for the requested kinds of devices, or reports that it is already running.
     * Each enabled kind adds a tag to the toast, * when busy and + when idle. A busy virtual,
     * local, Bluetooth, sensor or image manager means only the toast is shown; a busy NET or USB
     * manager does not. Example: local idle and NET busy give +LOCAL *NET, and discovery still
     * starts.
     */
    @Override
    public final synchronized void onModifiers(boolean virtual, boolean local, boolean net, boolean bluetooth, boolean sensor, boolean image, boolean usb) {
        this.discoveryCount++;

        EngineController engineController = this.engineController;

        boolean discovered = false;
        StringBuffer buffer = new StringBuffer();

        if (virtual && engineController.virtualDevices != null && engineController.virtualDevices.discovering) {
            buffer.append("*VIRTUAL ");
            discovered = true;
        }

        // Local input defaults to enabled when root is available, and USB further down defaults to
        // enabled when it is not.
        if (local && engineController.inputDevices != null && AppSettings.getBoolean("setup_input_device_enable", RootShell.isRootAvailable(false))) {
            if (engineController.inputDevices.isBusy()) {
                buffer.append("*LOCAL ");
                discovered = true;
            } else {
                buffer.append("+LOCAL ");
            }
        }

        if (net && engineController.usbListener != null && AppSettings.getBoolean("setup_net_device_enable", false)) {
            if (engineController.usbListener.discovering) {
                buffer.append("*NET ");
            } else {
                buffer.append("+NET ");
            }
        }

        if (bluetooth && engineController.bluetoothManager != null && (AppSettings.getBoolean("setup_bluetooth_device_enable", true) || AppSettings.getBoolean("setup_bluetooth_service_managed", false))) {
            if (BluetoothDeviceManager.isDiscovering()) {
                buffer.append("*BT ");
                discovered = true;
            } else {
                buffer.append("+BT ");
            }
        }

        if (sensor && engineController.gamepadManager != null && AppSettings.getBoolean("setup_sensor_device_enable", false)) {
            if (engineController.gamepadManager.isDiscovering()) {
                buffer.append("*SENSOR ");
                discovered = true;
            } else {
                buffer.append("+SENSOR ");
            }
        }

        if (image && engineController.touchManager != null && AppSettings.getBoolean("setup_image_device_enable", false)) {
            if (engineController.touchManager.scanning) {
                buffer.append("*IMAGE ");
                discovered = true;
            } else {
                buffer.append("+IMAGE ");
            }
        }

        if (usb && engineController.deviceEventManager != null && AppSettings.getBoolean("setup_usb_device_enable", !RootShell.isRootAvailable(false))) {
            if (engineController.deviceEventManager.scanning) {
                buffer.append("*USB ");
            } else {
                buffer.append("+USB ");
            }
        }

        if (discovered) {
            Toasts.showToastMessage("TKM device discovery running. Wait for a short while. " + buffer.toString());
        } else {

            if (buffer.length() > 0) {
                Toasts.showToastMessage("TKM device discovery " + buffer.toString());
            }

            // From here only idle managers are started, after the + toast above.
            if (virtual && engineController.virtualDevices != null && !engineController.virtualDevices.discovering) {
                engineController.virtualDevices.startDiscovery();
            }

            // Starting needs setup_bluetooth_device_enable. With the adapter on, discovery starts
            // with false; with it off, it starts with true only when
            // setup_bluetooth_service_managed is set.
            if (bluetooth && engineController.bluetoothManager != null) {
                if (!BluetoothDeviceManager.isDiscovering()) {
                    if (BluetoothDeviceManager.isBluetoothAvailable() && AppSettings.getBoolean("setup_bluetooth_device_enable", true)) {
                        if (BluetoothDeviceManager.isBluetoothEnabled()) {
                            engineController.bluetoothManager.startDiscovery(false);
                        } else if (AppSettings.getBoolean("setup_bluetooth_service_managed", false)) {
                            engineController.bluetoothManager.startDiscovery(true);
                        }
                    }
                }
            }

            if (sensor && engineController.gamepadManager != null && !engineController.gamepadManager.isDiscovering()) {
                engineController.gamepadManager.startDiscovery();
            }

            if (image && engineController.touchManager != null && !engineController.touchManager.scanning) {
                engineController.touchManager.refreshDevices();
            }

            // NET discovery runs on its own low-priority thread. discovering is set before the
            // thread starts, so a second call meanwhile does not start another one.
            if (net && engineController.usbListener != null && !engineController.usbListener.discovering) {
                NetManager netManager = engineController.usbListener;

                if (netManager.discovering) {
                    Toasts.showToastMessage("TKM NET discovery running. Be patient.");
                } else {
                    netManager.discovering = true;
                    Thread thread = new Thread(new NetDiscoveryTask(netManager));
                    RootShell.setLowPriority(thread);
                    thread.start();
                }
            }

            if (local && engineController.inputDevices != null && !engineController.inputDevices.isBusy()) {
                engineController.inputDevices.scan();
            }

            if (usb && engineController.deviceEventManager != null && !engineController.deviceEventManager.isDiscovering()) {
                engineController.deviceEventManager.startDiscovery(true);
            }

            // The key sequencer device is created or dropped to match setup_key_sequencer (default
            // true) and announced to its engine as an added or removed device.
            if (engineController.mappingStore != null) {
                SequencerHolder keySequence = engineController.mappingStore;

                if (AppSettings.getBoolean("setup_key_sequencer", true)) {
                    if (keySequence.keySequencer == null) {
                        Collection<InputSource2> added = new ArrayList<InputSource2>();
                        keySequence.keySequencer = new KeySequencerAction();
                        added.add(keySequence.keySequencer);
                        keySequence.engine.onChangeSet(added, null, keySequence);
                    }
                } else if (keySequence.keySequencer != null) {
                    Collection<InputSource2> removed = new ArrayList<InputSource2>();
                    removed.add(keySequence.keySequencer);
                    keySequence.keySequencer = null;
                    keySequence.engine.onChangeSet(null, removed, keySequence);
                }
            }
        }

        this.service.updateIconTint();
    }

    /**
     * name must not be null. The name is saved and the device reselected only when it
     * differs from the current output. If selection falls back to another device, the spinner is
     * set to the real one. That re-enters here through onItemSelected with the now-current name,
     * so nothing changes a second time.
     */
    private void setOutputTouchDevice(String name) {
        boolean changed;
        if (this.touchDevice != null && name.equals(this.touchDevice.getName())) {
            changed = false;
        } else {
            changed = true;
        }

        Object[] arrayOfObject = {name, changed};

        // When the device changes, the name is saved before selectTouchDevice runs, because
        // selectTouchDevice reads the saved name.
        if (changed) {
            AppSettings.setString("screen_output_touch_device_name", name);
            this.touchDevice = selectTouchDevice(this.engineController.getAllDevices());
            if (this.touchDevice != null && !name.equals(this.touchDevice.getName())) {
                UiUtil.setViewValueText(this.touchSpinner, this.touchDevice.getName());
            }
        }

        // The transform boxes show the stored settings of the chosen device; onCheckedChanged
        // saves their changes under that same device.
        if (this.touchDevice != null) {
            this.outInvertXCheck.setChecked(AppSettings.isOutInvertX(this.touchDevice));
            this.outInvertYCheck.setChecked(AppSettings.isOutInvertY(this.touchDevice));
            this.outSwapXyCheck.setChecked(AppSettings.isOutSwapXY(this.touchDevice));
            this.outSwapScaleCheck.setChecked(AppSettings.isOutSwapScale(this.touchDevice));
        }
    }

    /**
     * Calibrates the current touch output in a CalibrationThread. A hidden system bar is shown
     * first and the display resolution is reset; the thread is told whether the bar was hidden.
     */
    public final void startScreenCalibration() {
        ScreenCalibration task = new ScreenCalibration(this.touchDevice, this);

        KeyMapperService service2 = this.service;
        boolean systemBarHidden = WallpaperHelper.loadSystemBarHidden();
        if (systemBarHidden) {
            WallpaperHelper.setSystemBarHidden(false);
        }
        DisplayResolution.resetResolution(service2);

        new CalibrationThread(task, systemBarHidden, service2).start();
    }

    /**
     * Drains pendingComponents on the main thread, setting each to DISABLED through applyKeyState.
     * If applyKeyState throws, the loop stops with the rest still queued, the failing component
     * already taken out, and the method posts itself again to continue.
     */
    public final void disablePending() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // Both sides lock this list, so discovery threads can keep queueing while it
                // drains.
                synchronized (DeviceDiscoveryManager.this.pendingComponents) {
                    try {
                        while (!DeviceDiscoveryManager.this.pendingComponents.isEmpty()) {
                            DeviceDiscoveryManager.this.service.applyKeyState(DeviceDiscoveryManager.this.pendingComponents.pop(), OperationMode.DISABLED);
                        }
                    } catch (Exception e) {
                        String tag = TAG;
                    }
                }
                if (!DeviceDiscoveryManager.this.pendingComponents.isEmpty()) {
                    DeviceDiscoveryManager.this.disablePending();
                }
            }
        });
    }

    /**
     * Returns the first binding whose code maps to key. A code with no KeyCode does not match,
     * because key is not null.
     */
    private static KeyBinding findKeyEntry(List<KeyBinding> keyBindings, KeyCode key) {
        for (KeyBinding keyEntry : keyBindings) {
            if (key.equals(KeyCode.fromCode(keyEntry.code))) {
                return keyEntry;
            }
        }
        return null;
    }

    @Override
    public final String getCode() {
        return "Event Driver";
    }

    public final KeyMapperService getService() {
        return this.service;
    }

    /**
     * With a network device set, the index is ignored. Otherwise it is clamped to the last
     * joystick, e.g. index 3 with two joysticks gives the second; no joysticks gives null. If
     * vibrations are requested and hasVibrator holds, the result is wrapped in VibratingDevice.
     */
    public final InputSource2 getJoystickDevice(int index, boolean vibrations) {
        InputSource2 outputDevice;
        if (this.netDevice != null) {
            outputDevice = vibrations && hasVibrator() ? new VibratingDevice(this.vibrator, this.netDevice) : this.netDevice;
        } else {
            KernelInputDevice joystickDevice;
            if (this.joystickDevices.size() > 0) {
                joystickDevice = this.joystickDevices.get(Math.min(index, this.joystickDevices.size() - 1));
            } else {
                joystickDevice = null;
            }
            outputDevice = vibrations && hasVibrator() ? new VibratingDevice(this.vibrator, joystickDevice) : joystickDevice;
        }
        return outputDevice;
    }

    public final String[] getAxisNames(int index) { return getModeNames(index); }

    public final String[] getJoystickNames(int index) { return getButtonNames(index); }

    /**
     * Lists DEFAULT and then the axis names in the clamped joystick's buttons array, skipping null
     * entries. Without a joystick, KeyOptions' mode names are returned instead.
     */
    public final String[] getModeNames(int index) {
        KernelInputDevice joystickDevice;
        if (this.joystickDevices.size() > 0) {
            joystickDevice = this.joystickDevices.get(Math.min(index, this.joystickDevices.size() - 1));
        } else {
            joystickDevice = null;
        }

        String[] arrayOfString;
        if (joystickDevice != null) {
            List<String> tempList = new ArrayList<String>();
            tempList.add("DEFAULT");

            for (AbsAxis2 entry : joystickDevice.buttons) {
                if (entry != null) {
                    tempList.add(AxisCode.fromCode(entry.code).toString());
                }
            }
            arrayOfString = tempList.toArray(new String[tempList.size()]);
        } else {
            arrayOfString = KeyOptions.getModeNameArray();
        }

        return arrayOfString;
    }

    public final int getDeviceCount() {
        return this.joystickDevices.size();
    }

    /**
     * Same clamping as getModeNames; lists DEFAULT and the names of the joystick's visible keys.
     * Without a joystick, KeyOptions.typeNameArray is built on first use and reused, or rebuilt on
     * each call while DeviceInfo.forceDisabled is set.
     */
    public final String[] getButtonNames(int index) {
        KernelInputDevice joystickDevice;
        if (this.joystickDevices.size() > 0) {
            joystickDevice = this.joystickDevices.get(Math.min(index, this.joystickDevices.size() - 1));
        } else {
            joystickDevice = null;
        }

        String[] tempKey;
        if (joystickDevice != null) {
            List<String> tempList = new ArrayList<String>();
            tempList.add("DEFAULT");

            for (KeyBinding entry : joystickDevice.keys) {
                if (entry != null && !entry.hidden) {
                    tempList.add(KeyCode.fromCode(entry.code).toString());
                }
            }
            tempKey = tempList.toArray(new String[tempList.size()]);
        } else {
            if (KeyOptions.typeNameArray == null || DeviceInfo.forceDisabled) {
                KeyOptions.typeNameArray = (String[]) KeyOptions.getMappingTargetNames().toArray(new String[KeyOptions.getMappingTargetNames().size()]);
            }

            tempKey = KeyOptions.typeNameArray;
        }

        return tempKey;
    }

    /**
     * Unlike the other lookups, the index is not clamped, so it must be valid and the list
     * non-empty. A few exact controller names map to fixed mode strings; every other name gives
     * "TORROLIX".
     */
    public final String getModeName(int index) {
        KernelInputDevice device = this.joystickDevices.get(index);

        String currentMode = "TORROLIX";

        if (device.getName().equals("NVIDIA Corporation NVIDIA Controller v01.01")) {
            currentMode = "MODE S";
        } else if (device.getName().equals("Moga Pro HID")) {
            currentMode = "MODE M";
        } else if (device.getName().equals("Sony PLAYSTATION(R)3 Controller")) {
            currentMode = "MODE P";
        } else if (device.getName().equals("Xbox 360 Wireless Receiver")) {
            currentMode = "MODE X";
        } else if (device.getName().equals("OUYA Game Controller")) {
            currentMode = "MODE O";
        }

        return currentMode;
    }

    /**
     * Key output: the network device when one is set, else what getKeyboardDevice chooses, which
     * also updates keyboardDevice.
     */
    public final InputSource2 getOutputDevice(boolean vibrations) {
        InputSource2 outputDevice;
        if (this.netDevice != null) {
            outputDevice = vibrations && hasVibrator() ? new VibratingDevice(this.vibrator, this.netDevice) : this.netDevice;
        } else {
            outputDevice = vibrations && hasVibrator() ? new VibratingDevice(this.vibrator, getKeyboardDevice()) : getKeyboardDevice();
        }

        return outputDevice;
    }

    /**
     * The choice is also stored in keyboardDevice. onKeyEvent passthrough and releaseAll read that
     * field, so they see whatever was chosen at the last call, and null before the first. The
     * virtual keyboard is used unless it is absent or "torrolix_ime" is the saved choice.
     */
    public final InputSource2 getKeyboardDevice() {
        String device = this.preferences.getString("setup_inject_key_device_name", null);

        if (this.virtualKeyboardDevice != null && !"torrolix_ime".equals(device)) {
            this.keyboardDevice = this.virtualKeyboardDevice;
        } else {
            this.keyboardDevice = this.keyboardFallback;
        }

        return this.keyboardDevice;
    }

    /**
     * virtualMouseDevice is null until torrolix_ms appears, so mouse actions built before that get
     * null as their output.
     */
    public final InputSource2 getMouseDevice(boolean vibrations) {
        InputSource2 mouseDevice;
        if (this.netDevice != null) {
            mouseDevice = vibrations && hasVibrator() ? new VibratingDevice(this.vibrator, this.netDevice) : this.netDevice;
        } else {
            mouseDevice = vibrations && hasVibrator() ? new VibratingDevice(this.vibrator, this.virtualMouseDevice) : this.virtualMouseDevice;
        }

        return mouseDevice;
    }

    /**
     * Without a network device this is touchDevice, which is null until selectTouchDevice finds a
     * touch output.
     */
    public final SettableDevice getTouchDevice(boolean vibrations) {
        SettableDevice phoneDevice;
        if (this.netDevice != null) {
            phoneDevice = vibrations && hasVibrator() ? new VibratingDevice(this.vibrator, this.netDevice) : this.netDevice;
        } else {
            phoneDevice = vibrations && hasVibrator() ? new VibratingDevice(this.vibrator, this.touchDevice) : this.touchDevice;
        }

        return phoneDevice;
    }

    /**
     * Chooses the touch output device: the configured one first, then the virtual one on free builds,
     * then the best matching touch screen.
     */
    private SettableDevice selectTouchDevice(Collection<InputSource2> devices2) {
        String touchDeviceName = this.preferences.getString("screen_output_touch_device_name", null);

        if (touchDeviceName != null && !touchDeviceName.isEmpty()) {
            // A saved "torrolix_mt" is honored only when virtual touch is available. If that device
            // is missing, a toast is shown and the name is then matched like any other.
            if (this.engineController.isVirtualDevicesReady() && touchDeviceName.equals("torrolix_mt")) {
                this.touchWrapperMt = findMtDevice(devices2);
                if (this.touchWrapperMt != null) {
                    return this.touchWrapperMt;
                }

                Toasts.showToastMessage(this.service.getResources().getString(R.string.setup_virtual_mt_failed_title) + " torrolix_mt");
            }

            // A saved name matches only a touch screen with exactly that name, which must be a
            // KernelInputDevice for the cast.
            for (InputSource2 device : devices2) {
                if (device.isTouchScreen() && device.getName().equals(touchDeviceName)) {
                    return (KernelInputDevice) device;
                }
            }
        }

        new StringBuilder("getInjectInputDeviceWrapper2 ").append(AppSettings.isFreeBuild()).append("&&").append(this.engineController.isVirtualDevicesReady()).append(" ").append(this.touchWrapperMt);
        // On free builds with virtual devices ready, torrolix_mt is chosen before physical
        // screens.
        if (AppSettings.isFreeBuild() && this.engineController.isVirtualDevicesReady()) {
            this.touchWrapperMt = findMtDevice(devices2);
            if (this.touchWrapperMt != null) {
                return this.touchWrapperMt;
            }
        }

        // Physical fallbacks come in this order: multitouch without touchpad, any multitouch,
        // single-touch without touchpad, any single-touch, with network devices skipped
        // throughout. torrolix_mt is the last resort, and null means there is no touch output.
        for (InputSource2 device : devices2) {
            if (device.isTouchScreen() && device.isMultiTouch() && !device.isTouchPad() && !device.isNetwork()) {
                return (SettableDevice) device;
            }
        }

        for (InputSource2 device : devices2) {
            if (device.isTouchScreen() && device.isMultiTouch() && !device.isNetwork()) {
                return (SettableDevice) device;
            }
        }

        for (InputSource2 device : devices2) {
            if (device.isTouchScreen() && !device.isMultiTouch() && !device.isTouchPad() && !device.isNetwork()) {
                return (SettableDevice) device;
            }
        }

        for (InputSource2 device : devices2) {
            if (device.isTouchScreen() && !device.isMultiTouch() && !device.isNetwork()) {
                return (SettableDevice) device;
            }
        }

        if (this.engineController.isVirtualDevicesReady()) {
            this.touchWrapperMt = findMtDevice(devices2);
            if (this.touchWrapperMt != null) {
                return this.touchWrapperMt;
            }
        }

        return null;
    }

    /**
     * A component that is not a stick is never enabled. A source that is not forward flips it.
     * While the overlay is visible, modifier values 1 and 7 flip it again for key components of
     * devices that are not advanced.
     */
    public final boolean isComponentEnabled(KeyMapperComponent component, InputSource2 device, KeyMapperService service, boolean key, boolean touch) {
        boolean enabled;

        if (component.stick) {
            enabled = component.isEnabled();

            if (component.binding instanceof ComponentFactory && !((ComponentFactory) component.binding).isForward()) {
                enabled = !enabled;
            }

            if (service.overlayVisible) {
                // Example: enabled true on a source that is not forward turns false; with the
                // overlay visible, value 7 and a key component on a device that is not advanced,
                // it turns true again.
                Integer keyMod = OverlayController.getOrientation(this.modifierList.getSelectedItemPosition());
                boolean advanced = device != null && device.isAdvanced();

                if (keyMod != null && !advanced && key) {
                    if (1 == keyMod.intValue()) {
                        enabled = !enabled;
                    } else if (7 == keyMod.intValue()) {
                        enabled = !enabled;
                    }
                }
            }
        } else {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Returns a stick's active flag; components that are not sticks are inactive. Only with the
     * overlay visible, a non-key component and an advanced device can the result change:
     * orientation values 1 and 7 invert it, and 9 leaves touch components as they are.
     */
    public final boolean isComponentActive(KeyMapperComponent component, InputSource2 device, KeyMapperService service, boolean key, boolean touch) {
        boolean activeInput;

        if (component.stick) {
            activeInput = component.active;
            if (service.overlayVisible) {
                Integer keyMod = OverlayController.getOrientation(this.modifierList.getSelectedItemPosition());
                boolean advanced = device != null && device.isAdvanced();
                if (keyMod != null && advanced && !key) {
                    if (touch) {
                        if (1 == keyMod.intValue()) {
                            return !activeInput;
                        }
                        if (7 == keyMod.intValue()) {
                            return !activeInput;
                        }
                        if (9 == keyMod.intValue()) {
                            return activeInput;
                        }
                    } else {
                        if (1 == keyMod.intValue()) {
                            return !activeInput;
                        }
                        if (7 == keyMod.intValue()) {
                            return !activeInput;
                        }
                    }
                }
            }
        } else {
            activeInput = false;
        }

        return activeInput;
    }

    /**
     * The same text lists the local entry in refreshOutputDevices and makes selectNetDevice clear
     * the network device. Example: model M on a rooted device gives M R (LOCAL).
     */
    static String getLocalDeviceName() {
        return Build.MODEL + (RootShell.isRootAvailable(false) ? " R" : "") + " (LOCAL)";
    }

    /**
     * Starts from reversedAxis, inverted when the binding is a ComponentFactory that is not
     * forward. With the overlay visible and an overlay controller present, orientation values 1, 7
     * and 9 invert it again, for non-key components of advanced devices and for key components of
     * other devices.
     */
    public final boolean isComponentInverted(KeyMapperComponent component, InputSource2 device, KeyMapperService service, boolean key, boolean touch) {
        boolean invertedInput;

        if (component.stick) {
            invertedInput = component.reversedAxis;

            if (component.binding instanceof ComponentFactory && !((ComponentFactory) component.binding).isForward()) {
                invertedInput = !invertedInput;
            }

            if (service.overlayVisible) {
                Integer keyMod;
                if (service.overlayController != null) {
                    keyMod = OverlayController.getOrientation(this.modifierList.getSelectedItemPosition());
                } else {
                    keyMod = null;
                }

                if (keyMod != null) {
                    boolean advanced = device != null && device.isAdvanced();
                    if (advanced) {
                        if (!key) {
                            if (1 == keyMod.intValue()) {
                                return !invertedInput;
                            }
                            if (7 == keyMod.intValue()) {
                                return !invertedInput;
                            }
                            if (9 == keyMod.intValue()) {
                                return !invertedInput;
                            }
                        }
                    } else if (key) {
                        if (1 == keyMod.intValue()) {
                            return !invertedInput;
                        }
                        if (7 == keyMod.intValue()) {
                            return !invertedInput;
                        }
                        if (9 == keyMod.intValue()) {
                            return !invertedInput;
                        }
                    }
                }
            }
        } else {
            invertedInput = false;
        }
        return invertedInput;
    }

    /**
     * Returns the cached torrolix_mt device when set, else searches devices and caches the first
     * match; onChangeSet clears the cache when that device is removed.
     */
    private KernelInputDevice findMtDevice(Collection<InputSource2> devices) {
        if (this.touchWrapperMt == null) {
            for (InputSource2 d : devices) {
                if ("torrolix_mt".equals(d.getName())) {
                    this.touchWrapperMt = (KernelInputDevice) d;
                    break;
                }
            }
        }
        return this.touchWrapperMt;
    }

    /**
     * A touch screen counts only when it has a description and that description does not match
     * either of the two excluded patterns.
     */
    public static boolean isTouchDevice(InputSource2 inputDeviceWrapper) {
        return inputDeviceWrapper != null && inputDeviceWrapper.getDescription() != null && inputDeviceWrapper.isTouchScreen() && !inputDeviceWrapper.getDescription().contains("synaptics_") && !inputDeviceWrapper.getDescription().equals("elantech_touchscreen");
    }

    /**
     * True unless the last applyInputDevices call was made in exclusive mode.
     */
    public final boolean isUnlocked() {
        return !this.exclusiveMode;
    }

    /**
     * Vibration needs the vibrator service, the service's vibrationEnabled switch, API level 11 or
     * later, and the hardware reporting a vibrator; Vibrator.hasVibrator exists only from API 11,
     * so the version test comes before it.
     */
    @TargetApi(11)
    private boolean hasVibrator() {
        return this.vibrator != null && this.service.vibrationEnabled && Build.VERSION.SDK_INT >= 11 && this.vibrator.hasVibrator();
    }

    /**
     * An output joystick must have an inputs array longer than AxisCode.Y's index and hold a Y
     * axis there; && stops at the first false test, so getAxis is reached only after the length
     * check.
     */
    private static boolean hasJoystickAxes(InputSource2 device) {
        return device.isOutputDevice() && device.isJoystick() && (device.getInputs() != null && device.getInputs().length > AxisCode.Y.index && device.getAxis(AxisCode.Y) != null);
    }

    /**
     * Writes the changed box's setting. The four output transform boxes are saved per touch device
     * under their key plus the device description, and only while a touch device is chosen. The
     * other boxes go through one editor committed at the end, and the net server box also starts
     * or stops the server at once.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        SharedPreferences.Editor prefs = this.preferences.edit();
        if (button.equals(this.outInvertXCheck)) {
            if (this.touchDevice != null) {
                new StringBuilder("onCheckedChanged setup_out_invert_x_").append(this.touchDevice.getDescription());
                AppSettings.setBoolean("setup_out_invert_x_" + this.touchDevice.getDescription(), checked);
            }
        } else if (button.equals(this.outInvertYCheck)) {
            if (this.touchDevice != null) {
                AppSettings.setBoolean("setup_out_invert_y_" + this.touchDevice.getDescription(), checked);
            }
        } else if (button.equals(this.outSwapScaleCheck)) {
            if (this.touchDevice != null) {
                AppSettings.setBoolean("setup_out_swap_scale_" + this.touchDevice.getDescription(), checked);
            }
        } else if (button.equals(this.outSwapXyCheck)) {
            if (this.touchDevice != null) {
                AppSettings.setBoolean("setup_out_swap_xy_" + this.touchDevice.getDescription(), checked);
            }
        } else if (button.equals(this.touchKeyComboCheck)) {
            prefs.putBoolean("setup_touch_key_combo_device_enable", checked);
        } else if (button.equals(this.sensorCheck)) {
            prefs.putBoolean("setup_sensor_device_enable", checked);
        } else if (button.equals(this.bluetoothCheck)) {
            prefs.putBoolean("setup_bluetooth_device_enable", checked);
        } else if (button.equals(this.bluetoothServiceCheck)) {
            prefs.putBoolean("setup_bluetooth_service_managed", checked);
        } else if (button.equals(this.mergeUdlrCheck)) {
            prefs.putBoolean("setup_device_key_merge_udlr", checked);
        } else if (button.equals(this.mergeIkjlCheck)) {
            prefs.putBoolean("setup_device_key_merge_ikjl", checked);
        } else if (button.equals(this.mergeWsadCheck)) {
            prefs.putBoolean("setup_device_key_merge_wsad", checked);
        } else if (button.equals(this.reconnectOnDrop)) {
            prefs.putBoolean("on_drop_sync_reconnect", checked);
        } else if (button.equals(this.pointerCheck)) {
            prefs.putBoolean("setup_pointer_device_enable", checked);
        } else if (button.equals(this.multitouchCheck)) {
            prefs.putBoolean("setup_multitouch_device_enable", checked);
        } else if (button.equals(this.imageCheck)) {
            prefs.putBoolean("setup_image_device_enable", checked);
        } else if (button.equals(this.powerCheck)) {
            prefs.putBoolean("setup_power_device_enable", checked);
        } else if (button.equals(this.netCheck)) {
            prefs.putBoolean("setup_net_device_enable", checked);
        } else if (button.equals(this.netServerCheck)) {
            prefs.putBoolean("setup_net_server_enable", checked);

            if (checked) {
                this.engineController.usbListener.startServer();
            } else {
                this.engineController.usbListener.stopServer();
            }
        }

        prefs.commit();
    }

    /**
     * Only the calibrate button is handled here.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(this.calibrateButton)) {
            startScreenCalibration();
        }
    }

    /**
     * Clears the service's active manager whatever manager is passed, then refreshes the icon
     * tint.
     */
    @Override
    public final void removeManager(EngineManager manager) {
        this.service.activeManager = null;
        this.service.updateIconTint();
    }

    /**
     * Called by engine managers with added and removed devices, possibly on a thread without a
     * looper. Input devices become components, while output devices (virtual keyboard, mouse and
     * multitouch, joysticks, the orientation sensor) update output fields. Components are built
     * here under the lock; touch selection, spinner refresh, profile reapply and the polling
     * restart are posted to the main thread.
     */
    @Override
    public final synchronized void onChangeSet(Collection<InputSource2> added, Collection<InputSource2> removed, EngineManager manager) {
        new StringBuilder("onInputDeviceWrapperChange [").append(manager).append(" added= ").append(added).append(", removed=").append(removed).append("]");

        List<InputSource2> removedDevices = new ArrayList<InputSource2>();
        boolean clear = false;

        if (removed != null) {
            for (InputSource2 deviceWrapper : removed) {
                // An orientation sensor on either list only sets or clears orientationDevice.
                if (deviceWrapper instanceof KernelInputDevice && ((KernelInputDevice) deviceWrapper).isOrientationSensor()) {
                    this.orientationDevice = null;
                } else if (!deviceWrapper.isOutputDevice()) {
                    for (KeyMapperComponent m : this.components) {
                        if (m.touchState.matches(deviceWrapper)) {
                            removedDevices.add(deviceWrapper);
                            break;
                        }
                    }
                } else if ("torrolix_kb".equals(deviceWrapper.getName())) {
                    this.virtualKeyboardDevice = null;
                    clear = true;
                } else if ("torrolix_ms".equals(deviceWrapper.getName())) {
                    this.virtualMouseDevice = null;
                    clear = true;
                } else if ("torrolix_mt".equals(deviceWrapper.getName())) {
                    this.touchWrapperMt = null;
                    clear = true;
                } else if (hasJoystickAxes(deviceWrapper)) {
                    this.joystickDevices.remove(deviceWrapper);
                    clear = true;
                }
            }
        }

        List<InputSource2> addedDevices = new ArrayList<InputSource2>();
        if (added != null) {
            for (InputSource2 deviceWrapper : added) {
                if (deviceWrapper instanceof KernelInputDevice && ((KernelInputDevice) deviceWrapper).isOrientationSensor()) {
                    this.orientationDevice = (KernelInputDevice) deviceWrapper;
                } else if (!deviceWrapper.isOutputDevice()) {
                    // A device whose id matches a managed one is skipped when the two are equal.
                    // When they differ, the old one is queued for removal and the new one is
                    // built, so the components are rebuilt for the new object.
                    boolean add = true;
                    for (InputSource2 managedDevice : this.managedDevices) {
                        if (managedDevice.getId().equals(deviceWrapper.getId())) {
                            if (!managedDevice.equals(deviceWrapper)) {
                                removedDevices.add(managedDevice);
                            } else {
                                add = false;
                            }
                            break;
                        }
                    }
                    if (add) {
                        addedDevices.add(deviceWrapper);
                    }
                } else if (deviceWrapper instanceof KernelInputDevice) {
                    KernelInputDevice driver = (KernelInputDevice) deviceWrapper;

                    // Added outputs are taken only while DeviceInfo.sdkCheckEnabled is set.
                    // Replacing an existing virtual device does not set clear by itself; a first
                    // appearance does.
                    if (DeviceInfo.sdkCheckEnabled) {
                        if ("torrolix_kb".equals(driver.getName())) {
                            if (this.virtualKeyboardDevice == null) {
                                clear = true;
                            }
                            this.virtualKeyboardDevice = driver;
                        } else if ("torrolix_ms".equals(driver.getName())) {
                            if (this.virtualMouseDevice == null) {
                                clear = true;
                            }
                            this.virtualMouseDevice = driver;
                        } else if ("torrolix_mt".equals(driver.getName())) {
                            if (this.touchWrapperMt == null) {
                                clear = true;
                            }
                            this.touchWrapperMt = driver;
                        } else if (hasJoystickAxes(driver) && !this.joystickDevices.contains(driver)) {
                            this.joystickDevices.add(driver);

                            // Orders joysticks by the number in their path, falling back to text order
                            Collections.sort(this.joystickDevices, new Comparator<KernelInputDevice>() {

                                private int compareDevices(KernelInputDevice o1, KernelInputDevice o2) {
                                    int t1;
                                    try {
                                        // Example: paths ending event12 and event3 strip to 12 and
                                        // 3, so event3 sorts first. If either has no digits, or
                                        // more than an int holds, parseInt throws and plain string
                                        // order decides.
                                        t1 = Integer.parseInt(o1.path.replaceAll("\\D+", "")) - Integer.parseInt(o2.path.replaceAll("\\D+", ""));
                                    } catch (Exception t2) {
                                        t1 = o1.path.compareTo(o2.path);
                                    }
                                    return t1;
                                }

                                @Override
                                public int compare(KernelInputDevice lhs, KernelInputDevice rhs) {
                                    return compareDevices(lhs, rhs);
                                }
                            });
                            clear = true;
                        }
                    }
                }
            }
        }

        if (addedDevices.size() > 0 || removedDevices.size() > 0 || clear) {
            final StringBuffer addedMessage = new StringBuffer();
            final StringBuffer removedMessage = new StringBuffer();

            // A thread without a looper gets one for the building below, and afterwards the
            // current looper is quit unless it is the main one.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // Removals run before additions, so a replaced device's old components and views are
            // gone before its new ones are made.
            for (InputSource2 managedDevice : removedDevices) {
                deviceRemovedComponents(managedDevice);
                removedMessage.append("-" + managedDevice.getName() + " ");
            }

            for (InputSource2 deviceWrapper : addedDevices) {
                boolean deviceAdded;

                // Touch screens go to addTouchDevice when setup_multitouch_device_enable allows
                // (default true). Image devices and the sequencer have their own builders,
                // orientation sensors are not built, and everything else goes to
                // addDeviceStrategies. Only devices counted as added appear in the toast and can
                // trigger a reapply.
                if (deviceWrapper.isTouchScreen() && !deviceWrapper.isTouchPad() && !deviceWrapper.isNetwork()) {
                    if (AppSettings.getBoolean("setup_multitouch_device_enable", true)) {
                        addTouchDevice(deviceWrapper);
                        deviceAdded = true;
                    } else {
                        deviceAdded = false;
                    }
                } else if (deviceWrapper.isImageDevice()) {
                    addImageDevice(deviceWrapper);
                    deviceAdded = true;
                } else if (deviceWrapper instanceof KeySequencerAction) {
                    addSequenceDevice((KeySequencerAction) deviceWrapper);
                    deviceAdded = true;
                } else {
                    deviceAdded = deviceWrapper instanceof KernelInputDevice && ((KernelInputDevice) deviceWrapper).isOrientationSensor() ? false : addDeviceStrategies(deviceWrapper);
                }

                if (deviceAdded) {
                    addedMessage.append("+" + deviceWrapper.getName() + " ");
                }
            }

            if (Looper.myLooper() != null && !Looper.myLooper().equals(Looper.getMainLooper())) {
                Looper.myLooper().quit();
            }

            final String profileName = this.service.getSelectedProfile();
            boolean hasAdded = addedMessage.length() > 0;

            // A reapply is considered only when something was added, isUnusedName holds for the
            // selected profile, and that profile exists in the store.
            final boolean reapplyFinal = hasAdded && this.service.isUnusedName(profileName) && ProfileStore.profileExists(profileName, this.service.getApplicationContext());
            final boolean appliableChange = hasAdded;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    List<InputSource2> allDevices = DeviceDiscoveryManager.this.engineController.getAllDevices();
                    // touchDevice is chosen before the net server and the spinners are updated,
                    // since setServerDevices hands it to the server and setOutputTouchDevice below
                    // compares against it.
                    DeviceDiscoveryManager.this.touchDevice = DeviceDiscoveryManager.this.selectTouchDevice(allDevices);
                    DeviceDiscoveryManager.this.setServerDevices();
                    DeviceDiscoveryManager.this.refreshDeviceSpinners(allDevices);

                    if (reapplyFinal) {
                        // On the first discovery round the profile is applied at once. Later
                        // rounds reapply silently only with auto-apply on and setup not open;
                        // otherwise one confirm dialog asks, and reloadPending keeps a second one
                        // from opening.
                        if (DeviceDiscoveryManager.this.discoveryCount == 1) {
                            new StringBuilder("onInputDeviceDiscoveryFinished #").append(DeviceDiscoveryManager.this.discoveryCount).append(" reapply? ").append(profileName);
                            DeviceDiscoveryManager.this.service.setInputProfile(profileName);
                        } else {
                            boolean reapply = AppSettings.getBoolean(AppSettings.discoveryAutoApplyKey, false);
                            new StringBuilder("onInputDeviceDiscoveryFinished #").append(DeviceDiscoveryManager.this.discoveryCount).append(" reapply? ").append(reapply).append(" ").append(DeviceDiscoveryManager.this.isUnlocked()).append(" ").append(DeviceDiscoveryManager.this.service.setupActive);

                            if (reapply && !DeviceDiscoveryManager.this.service.setupActive) {
                                DeviceDiscoveryManager.this.service.reapplyProfile(profileName);
                            } else if (!DeviceDiscoveryManager.this.reloadPending) {
                                DeviceDiscoveryManager.this.reloadPending = true;

                                Dialogs.showConfirm("New devices added.\n" + addedMessage.toString() + "\nReload proflle?",
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                String profile = DeviceDiscoveryManager.this.service.getSelectedProfile();
                                                DeviceDiscoveryManager.this.service.setInputProfile(profile);
                                                DeviceDiscoveryManager.this.reloadPending = false;
                                                return null;
                                            }
                                        },
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                DeviceDiscoveryManager.this.reloadPending = false;
                                                return null;
                                            }
                                        }, null, DeviceDiscoveryManager.this.service);
                            }
                        }
                    }
                    // The saved touch name is applied again; when it matches the chosen device,
                    // this only refreshes the transform boxes.
                    String touchDeviceName = DeviceDiscoveryManager.this.preferences.getString("screen_output_touch_device_name", null);
                    if (touchDeviceName != null) {
                        DeviceDiscoveryManager.this.setOutputTouchDevice(touchDeviceName);
                    }

                    // Polling restarts over all managed devices in exclusive mode with no blocked
                    // keys, and the engine callback is installed again.
                    DeviceDiscoveryManager.this.applyInputDevices(DeviceDiscoveryManager.this.managedDevices, true, new HashSet<Integer>(), true);

                    if (appliableChange || removedMessage.length() > 0) {
                        Toasts.showToastMessage("TKM device change " + removedMessage.toString() + addedMessage.toString());
                    }

                    DeviceDiscoveryManager.this.service.updateIconTint();
                }
            });
        }
    }

    /**
     * Dispatches by spinner. The touch choice goes through setOutputTouchDevice and the keyboard
     * choice is saved for getKeyboardDevice. A gamepad mode is saved and the virtual gamepad
     * reloaded only when the value differs from the stored one, so restoring the stored value does
     * not reload it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String value = String.valueOf(parent.getItemAtPosition(position));

        if (parent.equals(this.touchSpinner)) {
            setOutputTouchDevice(value);
        } else if (parent.equals(this.injectKbSpinner)) {
            (new Object[1])[0] = value;
            AppSettings.setString("setup_inject_key_device_name", value);
        } else {
            if (parent.equals(this.gamepadModeSpinner1) && !AppSettings.getString("setup_gamepad_vitual_mode", "TORROLIX").equals(value)) {
                AppSettings.setString("setup_gamepad_vitual_mode", value);
                this.service.reloadVirtualGamepad();
            }
            if (parent.equals(this.gamepadModeSpinner2) && !AppSettings.getString("setup_gamepad_vitual_mode_1", "NONE").equals(value)) {
                AppSettings.setString("setup_gamepad_vitual_mode_1", value);
                this.service.reloadVirtualGamepad();
            }
            if (parent.equals(this.gamepadModeSpinner3) && !AppSettings.getString("setup_gamepad_vitual_mode_2", "NONE").equals(value)) {
                AppSettings.setString("setup_gamepad_vitual_mode_2", value);
                this.service.reloadVirtualGamepad();
            }
            if (parent.equals(this.gamepadModeSpinner4) && !AppSettings.getString("setup_gamepad_vitual_mode_3", "NONE").equals(value)) {
                AppSettings.setString("setup_gamepad_vitual_mode_3", value);
                this.service.reloadVirtualGamepad();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * When the network server starts, the status text is posted and the current outputs are handed
     * to the server.
     */
    @Override
    public final void onStart() {
        setStatus(this.service.getString(R.string.setup_net_server_state_run));
        setServerDevices();
    }

    /**
     * Hands this device's outputs to the network server, which replays its clients' input on
     * them: touches, keys ('K' and others), joysticks ('J', '1'..'3'), mouse and sensor ('S').
     */
    final void setServerDevices() {
        NetServer server = this.engineController.usbListener != null ? this.engineController.usbListener.server : null;
        if (server != null) {
            int count = this.joystickDevices.size();
            server.virtualDevice = this.touchDevice;
            server.defaultDevice = getKeyboardDevice();
            server.mouseDevice = this.virtualMouseDevice;
            server.secondaryDevice = this.orientationDevice;
            // The first four joysticks in sorted order fill the server's four joystick slots; a
            // fifth or later joystick is not passed on.
            server.joystickDevice = count > 0 ? this.joystickDevices.get(0) : null;
            server.device1 = count > 1 ? this.joystickDevices.get(1) : null;
            server.device2 = count > 2 ? this.joystickDevices.get(2) : null;
            server.device3 = count > 3 ? this.joystickDevices.get(3) : null;
        }
    }

    @Override
    public final void onStop() {
        setStatus(this.service.getString(R.string.setup_net_server_state_stop));
    }

    /**
     * Keeps the two cached flags in step with their settings, and the first gamepad spinner with
     * its stored mode, whoever wrote them.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("on_drop_sync_reconnect".equals(key)) {
            this.reconnectOnDrop = AppSettings.getBoolean("on_drop_sync_reconnect", false);
        } else if ("setup_net_sream_system_keys".equals(key)) {
            this.systemKeysStream = AppSettings.getBoolean("setup_net_sream_system_keys", false);
        } else if ("setup_gamepad_vitual_mode".equals(key)) {
            AppSettings.getString("setup_gamepad_vitual_mode", "TORROLIX");
            UiUtil.setViewValueText(this.gamepadModeSpinner1, AppSettings.getString("setup_gamepad_vitual_mode", "TORROLIX"));
        }
    }

    /**
     * Looks up the source descriptor plus code in absInputs and triggers the action found; an
     * event with no action is dropped.
     */
    @Override
    public final void onKeyEvent(int code, int value, InputSource2 inputSource) {
        Control btnInput = this.absInputs.get(inputSource.getDescription() + code);

        if (btnInput != null) {
            btnInput.trigger();
        }
    }

    /**
     * Runs after a batch of events. For a type-A touch output, controls are entered and updated
     * and the frame is closed with a native release or finish report. For other outputs, only
     * controls that are down get update.
     */
    @Override
    public final void onFlush() {
        if (this.touchDevice != null && this.touchDevice.isTypeA()) {
            // With no gesture marked, controls are entered until a touch control is down; that
            // marks the gesture and returns, so updates and the frame report wait for the next
            // flush.
            if (!this.touchGestureActive) {
                for (List<Control> entry : this.inputsByDevice.values()) {
                    for (Control btnInput : entry) {
                        btnInput.onEnter();
                        if (btnInput.isDown() && btnInput.isTouch()) {
                            this.touchGestureActive = true;
                            return;
                        }
                    }
                }
                return;
            }

            // With a gesture marked, every control is updated and then entered. allReleased turns
            // false when update returns true for a touch control, and the gesture stays marked
            // while any touch control is down.
            this.touchGestureActive = false;
            boolean allReleased = true;
            for (List<Control> entry : this.inputsByDevice.values()) {
                for (Control btnInput : entry) {
                    if (btnInput.update() && btnInput.isTouch()) {
                        allReleased = false;
                    }
                    btnInput.onEnter();

                    if (btnInput.isDown() && btnInput.isTouch()) {
                        this.touchGestureActive = true;
                    }
                }
            }

            // A frame in which no touch control updated ends with a release report, otherwise with
            // a finish report; both go to the touch device's file descriptor.
            if (allReleased) {
                InputDeviceNativeDelegate.inputReportTouchProtocolTypeARelease(this.touchDevice.getFileDescriptor());
            } else {
                InputDeviceNativeDelegate.inputReportTouchProtocolTypeAFinish(this.touchDevice.getFileDescriptor());
            }
        } else {
            for (List<Control> entry : this.inputsByDevice.values()) {
                for (Control btnInput : entry) {
                    if (btnInput.isDown()) {
                        btnInput.update();
                    }
                }
            }
        }
    }

    /**
     * Triggers the mapped action for the key. An unmapped key from a passthrough source is
     * forwarded: codes of 256 and up from a source with mouse buttons go to the mouse output; with
     * a network device set, keys go there unless they are primary codes and system keys are not
     * streamed; the rest go to keyboardDevice. The key sequences advance in every case.
     */
    @Override
    public final void onKeyDown(int keyCode, int value, InputSource2 inputSource) {
        Control btnInput = this.keyInputs.get(inputSource.getDescription() + keyCode);

        if (btnInput != null) {
            btnInput.trigger();
        } else if (inputSource.isPassthrough()) {
            InputSource2 outInputDevice;

            if (keyCode >= 256 && inputSource.hasMouseButtons()) {
                outInputDevice = getMouseDevice(false);
            } else if (this.netDevice != null && (this.systemKeysStream || !KeyCode.isPrimaryCode(keyCode))) {
                outInputDevice = this.netDevice;
            } else {
                outInputDevice = this.keyboardDevice;
            }

            if (outInputDevice != null && inputSource.isPassthrough()) {
                // A press is sent only while the output shows the key up, and a release only while
                // it shows it down, so repeats and stray releases are not doubled. Example for
                // POWER: presses 1 and 3 are sent, presses 2 and 4 and their releases are not.
                boolean down = inputSource.getButtonMap(keyCode).isPressed();
                int oldValue = outInputDevice.getButtonMap(keyCode).value;

                if (down) {
                    if (oldValue <= 0) {
                        // every second power press is swallowed
                        if (keyCode == KeyCode.POWER.code) {
                            this.powerCounter++;
                        }
                        if (keyCode != KeyCode.POWER.code || this.powerCounter % 2 != 0) {
                            outInputDevice.fireKeyChar(keyCode, 1, 'K');
                        }
                    }
                } else if (oldValue > 0) {
                    outInputDevice.fireKeyChar(keyCode, 0, 'K');
                }
            }
        }

        advanceSequences(keyCode, value);
    }

    /**
     * When the event monitor stops, everything held is released.
     */
    @Override
    public final void onReset() {
        new StringBuilder("onSystemInputEventMonitorStopped ").append(this.components != null ? this.components.size() : 0);
        releaseAll();
    }

    /**
     * A new manager also releases everything held.
     */
    @Override
    public final void setManager(EngineManager inputManager) {
        releaseAll();
    }

    /**
     * Handles relative motion by looking up the source descriptor plus code in relInputs. Unmapped
     * motion from a passthrough source is copied into the mouse output's axis state, if there is a
     * mouse output.
     */
    @Override
    public final void onKeyUp(int code, int value, InputSource2 inputSource) {
        String key = inputSource.getDescription() + code;
        Control btnInput = this.relInputs.get(key);

        if (btnInput != null) {
            // the movement, which the control's pair reads as its direction
            inputSource.getAxisState(code).setDirection(value);
            btnInput.trigger();
        } else if (inputSource.isPassthrough()) {
            InputSource2 phoneDevice = getMouseDevice(false);

            if (phoneDevice != null) {
                phoneDevice.getAxisState(code).value = value;
            }
        }
    }

    /**
     * Handles sync codes, whose values 0 and 3 match the Linux input SYN_REPORT and SYN_DROPPED.
     * Syncs from the touch output itself are ignored unless a network device takes the output. A 0
     * sync from a touch screen triggers all of its actions; a 3 sync releases everything,
     * optionally reopens the device, and releases the source's pressed inputs.
     */
    @Override
    public final void onAxis(int synCode, InputSource2 inputSource) {
        if (!inputSource.equals(this.touchDevice) || this.netDevice != null) {
            // A sync from any other source marks a type-A gesture, so the next onFlush updates and
            // reports instead of only entering controls.
            if (this.touchDevice != null && this.touchDevice.isTypeA()) {
                this.touchGestureActive = true;
            }

            if (synCode == 0 && inputSource.isTouchScreen()) {
                List<Control> inputs = this.inputsByDevice.get(inputSource);

                if (inputs != null) {
                    for (Control control : inputs) {
                        control.trigger();
                    }
                }
            }

            if (synCode == 3) {
                new StringBuilder("onSystemInputEventSynDropped ").append(inputSource.getDescription());

                if (this.service.showEventToasts) {
                    Toasts.showToastMessage("TKM Event dropped detected [" + inputSource.getDescription() + "]. Releasing components....");
                }

                if (this.reconnectOnDrop) {
                    EngineController.reopenDevice(inputSource);
                }

                releaseAll();

                if (inputSource.getInputs() != null) {
                    for (AbsAxis2 info : inputSource.getInputs()) {
                        if (info != null && info.isPressed()) {
                            info.release();
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves each key sequence one step forward on a matching key event, completing it on its last step
     * and resetting it otherwise.
     */
    private void advanceSequences(int keyCode, int value) {
        for (KeySequence seq : this.keyStrategyConfigs) {
            // Values of 2 and up, which are key repeats in Linux input, leave every sequence
            // unchanged.
            if (value < 2) {
                SequenceStep step = seq.currentStep;
                if (keyCode == step.keyCode && value == step.value) {
                    SequenceStep stage = seq.currentStep.next;
                    if (stage != null) {
                        seq.currentStep = stage;
                        continue;
                    }
                    // On its last step a sequence sets value to 1 and refreshes before reset.
                    // Example: steps A down then A up: A down advances, A up completes, and any
                    // other key event in between calls reset.
                    seq.value = 1;
                    seq.refresh();
                    seq.reset();
                    continue;
                }
                if (seq.value > 0) {
                    seq.value = 0;
                    seq.resetState();
                }
                seq.reset();
            }
        }
    }

    /**
     * Replaces composite actions that lost one of their parts by the remaining part, in the list and in the input maps.
     */
    public final void unwrapCompositeControls(List<Control> list) {
        for (Control input : new ArrayList<Control>(list)) {
            if (input instanceof CompositeAction) {
                CompositeAction compos = (CompositeAction) input;

                if (compos.first != null && compos.second != null) {
                    continue;
                }

                // When both parts are gone, inputNew stays null and the composite is only removed,
                // from the list and from the maps.
                Control inputNew = compos.first != null ? compos.first : null;

                if (compos.second != null) {
                    inputNew = compos.second;
                }
                list.remove(compos);

                String key = null;
                // absInputs is searched only when no relInputs entry held the composite.
                for (Map.Entry<String, Control> entry : new ArrayList<Map.Entry<String, Control>>(this.relInputs.entrySet())) {
                    if (entry.getValue().equals(compos)) {
                        key = entry.getKey();

                        // The loop walks a copy of the entries, so the map can be changed inside
                        // it.
                        this.relInputs.remove(key);

                        if (inputNew != null) {
                            this.relInputs.put(key, inputNew);
                        }
                    }
                }

                if (key == null) {
                    for (Map.Entry<String, Control> entry : new ArrayList<Map.Entry<String, Control>>(this.absInputs.entrySet())) {
                        if (entry.getValue().equals(compos)) {
                            String absKey = entry.getKey();

                            this.absInputs.remove(absKey);

                            if (inputNew != null) {
                                this.absInputs.put(absKey, inputNew);
                            }
                        }
                    }
                }

                if (inputNew != null) {
                    list.add(inputNew);
                }
            }
        }
    }

    /**
     * Resets every action, then every multitouch device those actions use plus the touch output,
     * then sends key-up for keys still pressed on keyboardDevice and zeroes pressed mouse axes.
     */
    private void releaseAll() {
        Set<InputSource2> updated = new HashSet<InputSource2>();

        if (this.components != null) {
            // retries up to five times while some input still has pending events
            for (int reintents = 5; reintents > 0; reintents--) {
                boolean pendingEvent = false;
                try {
                    for (List<Control> entry : this.inputsByDevice.values()) {
                        for (Control btnInput : entry) {
                            if (btnInput != null) {
                                if (btnInput.getDevice() != null) {
                                    updated.add(btnInput.getDevice());
                                }
                                btnInput.reset();

                                if (btnInput.hasPending()) {
                                    pendingEvent = true;
                                }
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                }

                // -2 ends the loop at the next decrement; otherwise the next try follows after 100
                // ms, so the retries sleep about 500 ms at most. A ConcurrentModificationException
                // ends a pass early, and pendingEvent keeps only what that pass had seen.
                if (!pendingEvent) {
                    reintents = -2;
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        if (this.touchDevice != null && !updated.contains(this.touchDevice)) {
            updated.add(this.touchDevice);
        }

        for (InputSource2 device : updated) {
            if (device.isMultiTouch()) {
                device.reset();
            }
        }

        if (this.keyboardDevice != null) {
            for (int code = 0; code < this.keyboardDevice.getButtons().length; code++) {
                KeyBinding keyEntry = this.keyboardDevice.getButtonMap(code);
                if (keyEntry != null && keyEntry.isPressed()) {
                    this.keyboardDevice.fireKeyChar(code, 0, 'K');
                }
            }
        }

        if (this.virtualMouseDevice != null) {
            for (int code = 0; code < this.virtualMouseDevice.axes.length; code++) {
                Axis2 af = this.virtualMouseDevice.axes[code];

                if (af != null && af.isPressed()) {
                    this.virtualMouseDevice.axes[code].setValue(0);
                }
            }
        }
    }

    /**
     * Removes every component whose filter matches the device, from the service and from
     * components, queues the device's tagged views for removal, drops it from the managed set and
     * flushes the views. Matches are collected first and removed afterwards, so components is not
     * changed while it is being iterated.
     */
    private synchronized void deviceRemovedComponents(InputSource2 device) {
        List<KeyMapperComponent> removed = new ArrayList<KeyMapperComponent>();

        for (KeyMapperComponent component : this.components) {
            if (component.touchState.matches(device)) {
                this.service.removeComponent(component);
                removed.add(component);
            }
        }

        for (KeyMapperComponent component2 : removed) {
            this.components.remove(component2);
        }

        for (View localView : UiUtil.findViewsWithKeyedTag(this.service.containerLayout, R.string.tag_input_device_wrapper_id, device.getId())) {
            this.service.queueViewRemoval(localView);
        }
        this.managedDevices.remove(device);
        this.service.flushPendingViews();
    }

    /**
     * Debug dump: output devices first, then each managed device with its components' names, id,
     * position and binding. An exception, for example from a concurrent change, is written into
     * the text instead of being thrown.
     */
    @Override
    public final void appendDescription(StringBuilder sb) {
        super.appendDescription(sb);
        sb.append("\n");
        sb.append("\tout NET = ").append(this.netDevice);
        sb.append("\n");
        sb.append("\tout MT = ").append(this.touchDevice);
        sb.append("\n");
        sb.append("\tout KB = ").append(this.keyboardDevice);
        sb.append("\n");
        sb.append("\tout OR = ").append(this.orientationDevice);
        sb.append("\n\n");
        sb.append("\tout V_MT = ").append(this.touchWrapperMt);
        sb.append("\n");
        sb.append("\tout V_KB = ").append(this.virtualKeyboardDevice);
        sb.append("\n");
        sb.append("\tout V_MS = ").append(this.virtualMouseDevice);
        sb.append("\n");
        sb.append("\tout V_JS = ").append(this.joystickDevices);
        sb.append("\n");

        try {
            for (InputSource2 localInputSource2 : this.managedDevices) {
                sb.append("\n\t managed " + localInputSource2.getDescription());
                sb.append("\n");

                for (KeyMapperComponent component : this.components) {
                    if (component.touchState.matches(localInputSource2)) {
                        sb.append("\n\tcomponent.code=").append(component.name);
                        sb.append("\n\tcomponent.sem=").append(component.keyLabel);
                        sb.append("\n\tcomponent.semd=").append(component.id);
                        sb.append("\n\t\t\tcomponent.pos=(").append(component.posX + "," + component.posY + ")");

                        if (component.binding != null) {
                            sb.append("\n\t\t\t").append(component.binding.toString());
                        }

                        sb.append("\n");
                    }
                }
            }
        } catch (Exception e) {
            sb.append("\n\t managed " + e.getMessage());
        }
    }

    /**
     * After the base update the orientation list goes back to unspecified, the position the
     * isComponent methods read.
     */
    @Override
    public final void updateMappings(KeyMapperService keyMapperPlayerService) {
        super.updateMappings(keyMapperPlayerService);
        UiUtil.setViewValueText(this.modifierList, OverlayController.orientationUnspecified);
    }

    /**
     * Only queues the component; the caller posts the draining through disablePending after all of
     * a device's components exist.
     */
    private void addComponent(KeyMapperComponent component) {
        synchronized (this.pendingComponents) {
            this.pendingComponents.add(component);
        }
    }

    /**
     * Posted to the main looper because Android views may be changed only on the UI thread.
     */
    private void setStatus(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                DeviceDiscoveryManager.this.statusText.setText(text);
            }
        });
    }

    /**
     * Loads the three engine seek bars from their stored values; initViews calls it after the
     * listeners are attached.
     */
    public final void syncSettings() {
        this.firstIndexSeek.setProgress(EngineController.getCIndex());
        this.secondIndexSeek.setProgress(EngineController.getKIndex());
        this.engineBIndexSeek.setProgress(AppSettings.getInt("setup_engine_b_index", 5));
    }

    /**
     * On the main thread, sets the header label's right-hand drawable by device type; types not
     * listed keep the layout's drawable.
     */
    private void setDeviceIcon(final View header, final InputSource2 inputDevice) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                Button button = (Button) header.findViewWithTag("label");
                switch (inputDevice.getType()) {
                    case GAMEPAD:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_12_hardware_gamepad, 0);
                        break;
                    case IMAGE:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_10_device_access_camera, 0);
                        break;
                    case KEYBOARD:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_12_hardware_keyboard, 0);
                        break;
                    case KEYBOARD_PARTIAL:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_10_device_access_dial_pad, 0);
                        break;
                    case NET:
                    case NET_SERVER:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_12_hardware_computer, 0);
                        break;
                    case POINTER:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_12_hardware_mouse, 0);
                        break;
                    case SENSOR:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_10_device_access_screen_rotation, 0);
                        break;
                    case TOUCH:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_12_hardware_dock, 0);
                        break;
                    case MISC:
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_9_av_stop, 0);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Lists the local device first, then every network device. If the current choice is missing
     * from the new list, the first entry, the local device, is selected.
     */
    public final void refreshOutputDevices(Collection<InputSource2> devices) {
        this.outputDeviceAdapter.clear();
        this.outputDeviceAdapter.add(getLocalDeviceName());
        if (devices != null) {
            for (InputSource2 device : devices) {
                if (device.isNetwork()) {
                    this.outputDeviceAdapter.add(device.getName());
                }
            }
        }
        SettingEditList list = this.outputDeviceList;
        if (list.indexOf(list.getValue()) == -1 && list.adapter != null && list.adapter.getCount() > 0) {
            list.setValue(list.adapter.getItem(0));
        }
    }

    /**
     * Restarts event input for the given devices: kernel devices are polled with the touch output
     * and the exclusive flag, sensors are monitored, and cameras are resumed; the blocked keys are
     * set before the engine's startPolling. With updateCallback, the callback becomes the
     * delegating wrapper when exclusive and accessibilityOverride hold, else this. An empty set
     * changes only the mode and the callback.
     */
    public final synchronized void applyInputDevices(Set<InputSource2> inputDevices, boolean exclusive, Set<Integer> blockedKeys, boolean updateCallback) {
        this.exclusiveMode = exclusive;
        if (updateCallback) {
            this.engineController.setCallback(exclusive && DeviceInfo.accessibilityOverride ? this.engineListener : this);
        }
        if (!inputDevices.isEmpty()) {
            // The loops below work on a copy of the caller's set.
            Set<InputSource2> devices = new HashSet<InputSource2>(inputDevices);
            Set<KernelInputDevice> kernelDevices = new HashSet<KernelInputDevice>();
            for (InputSource2 device : devices) {
                if (device instanceof KernelInputDevice) {
                    kernelDevices.add((KernelInputDevice) device);
                }
            }

            EngineController controller = this.engineController;
            SettableDevice outputDevice = this.touchDevice;
            if (controller.inputDevices != null) {
                // Polling is interrupted before it starts again with the new device set.
                controller.inputDevices.interruptPolling();
                controller.inputDevices.startPolling(outputDevice, kernelDevices, exclusive);
            }

            this.engineController.setBlockedKeys(blockedKeys);
            if (this.engineController.gamepadManager != null) {
                Set<SensorDevice> sensors = new HashSet<SensorDevice>();
                for (InputSource2 device : devices) {
                    if (device instanceof SensorDevice) {
                        sensors.add((SensorDevice) device);
                    }
                }

                new StringBuilder("startMonitor - sensor ").append(sensors);

                this.engineController.gamepadManager.startMonitor(sensors);
            }

            if (this.engineController.touchManager != null) {
                Set<CameraDevice> cameras = new HashSet<CameraDevice>();
                // In exclusive mode the camera set stays empty, so image monitoring resumes with
                // no cameras.
                if (!exclusive) {
                    for (InputSource2 device : devices) {
                        if (device instanceof CameraDevice) {
                            cameras.add((CameraDevice) device);
                        }
                    }
                }
                new StringBuilder("startMonitor - image ").append(cameras);
                ImageDevice imageManager = this.engineController.touchManager;
                imageManager.devices = cameras;
                imageManager.resume();
            }

            this.engineController.startPolling();
        }
    }
}
