/*
 * Runs a floating editor window as a service that lays on-screen controls over the screen, binds
 * them to input devices through an engine it builds itself, and saves, applies, shares and
 * auto-selects profiles. onCreate reads settings and calls both connection objects directly, which
 * create the engine and the overlay. prepareWindow builds the views, and initializeSetup goes on
 * only once both the engine and the views exist. Touches on control views pass through onTouch
 * into updateComponentState, moveComponent and positionSetup. A timer calls tick off the main
 * thread, which posts redraws to the main looper. These paths share the component maps keyed by
 * view id, touchedComponents, jamCounter and setupReady.
 */
package com.torrolix.and.keymapper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothAdapter;
import android.app.PendingIntent;
import android.app.Notification;
import android.accessibilityservice.AccessibilityService;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.torrolix.and.keymapper.domain.MappingFactory;
import com.torrolix.and.keymapper.domain.ProfileDownloader;
import com.torrolix.and.keymapper.domain.ProfileSetup;
import com.torrolix.and.keymapper.domain.ProfileStore;
import com.torrolix.and.keymapper.domain.StateListener;
import com.torrolix.and.keymapper.domain.ViewCache;
import com.torrolix.and.keymapper.domain.engine.action.Control;
import com.torrolix.and.keymapper.domain.engine.action.HatAction;
import com.torrolix.and.keymapper.domain.engine.region.NamedRegion;
import com.torrolix.and.keymapper.domain.input.Axis2;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.ProfileName;
import com.torrolix.and.keymapper.domain.input.TouchArea;
import com.torrolix.and.keymapper.domain.calibration.DeviceDiscoveryManager;
import com.torrolix.and.keymapper.domain.calibration.MonitorCallable;
import com.torrolix.and.keymapper.domain.calibration.StickCalibrator;
import com.torrolix.and.keymapper.domain.calibration.TouchSample;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.image.ImageDevice;
import com.torrolix.and.keymapper.domain.engine.device.kernel.KernelDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.kernel.VirtualInputSetup;
import com.torrolix.and.keymapper.domain.engine.device.system.InputDeviceDump;
import com.torrolix.and.keymapper.domain.engine.device.system.SensorDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.engine.net.NetManager;
import com.torrolix.and.keymapper.domain.sequencer.SequencerHolder;
import com.torrolix.and.keymapper.domain.ProfileImporter;
import com.torrolix.and.keymapper.domain.strategy.StrategyCode;
import com.torrolix.and.keymapper.service.LocalBinder;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.Mailer;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.support.StreamUtils;
import com.torrolix.and.keymapper.ui.DecoratedButton;
import com.torrolix.and.keymapper.ui.Decoration;
import com.torrolix.and.keymapper.ui.FeedbackManager;
import com.torrolix.and.keymapper.ui.IconCache;
import com.torrolix.and.keymapper.ui.KeyMapperAbsoluteLayout;
import com.torrolix.and.keymapper.ui.OverlayRegistry;
import com.torrolix.and.keymapper.ui.ScrollFixableView;
import com.torrolix.and.keymapper.ui.SettingEditList;
import com.torrolix.and.keymapper.ui.SystemDialogSpinner;
import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.keymapper.ui.ColorPickerView;
import com.torrolix.and.keymapper.ui.dialog.PromptFlag;
import com.torrolix.and.keymapper.ui.dialog.PromptFlagClickListener;
import com.torrolix.and.keymapper.ui.dialog.ConfirmDialog;
import com.torrolix.and.keymapper.ui.dialog.ConfirmFlag;
import com.torrolix.and.keymapper.ui.dialog.DeviceCapture;
import com.torrolix.and.keymapper.ui.dialog.DeviceSetupDialog;
import com.torrolix.and.keymapper.ui.dialog.DialogFlags;
import com.torrolix.and.keymapper.ui.dialog.DialogGuard;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;
import com.torrolix.and.keymapper.ui.dialog.ColorPickerDialog;
import com.torrolix.and.keymapper.ui.dialog.KeyMapperComponentDialog;
import com.torrolix.and.keymapper.ui.dialog.ProfileNameDialog;
import com.torrolix.and.keymapper.ui.dialog.ThrowingConsumer;
import com.torrolix.and.keymapper.ui.dialog.Toasts;
import com.torrolix.and.keymapper.ui.dialog.WelcomeDialog;
import com.torrolix.and.util.DebugConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.acra.ACRA;

import com.torrolix.and.util.WindowContainingService;

/**
 * Acts as its own listener for preferences, pinch scaling, clicks, touches, spinner picks and
 * check boxes, so each handler below switches on the view id. hideWindow, showWindow,
 * isWindowShown and windowView come from the parent window service.
 */
public class KeyMapperService extends WindowContainingService implements SharedPreferences.OnSharedPreferenceChangeListener,
		ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * initializeSetup sets it true and onDestroy sets it false. shouldAutoSwitch reads it, so a
	 * banner timer that fires after shutdown does not schedule another.
	 */
	public static boolean running;
	public static final String LOG_TAG = KeyMapperService.class.getSimpleName();
	/**
	 * Sent as the id extra of the TOGGLE intent that toggle builds, and used as the default when
	 * onStartCommand reads that extra back.
	 */
	public static int windowInstanceId = 0;
	/**
	 * Mirrors the setup_ui_transparency_enabled preference, default true. When it is false,
	 * applyTransparency, applyHeaderTransparency and setEditOverlayColor use the opaque noalpha
	 * colors instead of the chosen overlay color.
	 */
	public static boolean uiTransparencyEnabled = false;
	/**
	 * Minutes between banner reappearances. initializeSetup sets it to 30, scheduleAutoSwitch
	 * raises anything below 5 to 5, and AdTimerTask uses it to set the next banner time.
	 */
	static int periodMinutes = 45;
	/**
	 * Timer task that applies the foreground app's profile while the window is hidden.
	 * startPeriodicCheck creates it and cancelPeriodicCheck sets it back to null, because a
	 * TimerTask can be scheduled only once.
	 */
	public PeriodicCheckTask periodicCheckTask;
	public CheckBox autoInputProfileSet;
	public CheckBox uiDevicePersistentColor;
	/**
	 * True while the general settings block replaces the component block. positionSetup then gives
	 * the panel the full screen width and skips component highlighting.
	 */
	boolean settingsMode;
	public boolean advancedMode;
	public boolean interactDisplay;
	public KeyMapperComponent highlightedComponent;
	protected boolean initialized;
	boolean serviceBound;
	/**
	 * The engine built by EngineServiceConnection; initializeSetup does nothing until this is
	 * non-null.
	 */
	EngineController monitorService;
	boolean overlayBound;
	OverlayController overlayService;
	private boolean setupReady;
	private int lastInteractResId;
	/**
	 * The last discovery state updateDiscoveryState saw, so the start and stop runnables are
	 * posted only when the state changes and not on every tick.
	 */
	private boolean discovering;
	private Animation interactAnimation;
	/**
	 * Number of user profile files, presets excluded, counted in setProfileAdapter. Above 5 it
	 * lengthens the banner interval and lets the banner follow a dragged control.
	 */
	int profileCount;
	/**
	 * Counts ticks that got as far as posting a redraw; on every 200th, tick attaches a debug dump
	 * to the crash reporter.
	 */
	private int tickCount;
	int activeColor;
	boolean viewsInitialized;
	/**
	 * Non-null only during tactile calibration. onTouch then records each touch here with a
	 * numbered marker and does not handle controls.
	 */
	private List tactileSamples;
	ViewGroup setupContentInnerA;
	Button usbCapturerButton;
	ViewGroup strategyContainer;
	/**
	 * Set when a control drag hides the panel, so endTouch can bring the panel back beside that
	 * control once the last finger lifts.
	 */
	private boolean dragReposition;
	boolean partialOffScreen;
	boolean hapticFeedback;
	KeyMapperComponent lastFocusedComponent;
	boolean suspended;
	/**
	 * The profile that toggleDefaultProfile returns to after switching to the default profile.
	 */
	private String pendingProfile;
	private AlertDialog menuDialog;
	View overflowButton;
	View acceptButton;
	View backButton;
	View setupSettingsLabel;
	SharedPreferences settings;
	public LayoutInflater inflater;
	KeyMapperAbsoluteLayout mainContainer;
	ViewGroup setupHeader;
	TextView multitouchAreaColorView;
	TextView editOverlayColorView;
	TextView editWidgetColorView;
	TextView hybridPointerColorView;
	ImageButton generalConfigButton;
	ImageButton profileRefreshButton;
	/**
	 * Finger span and control width in pixels, captured in onScaleBegin. onScale scales against
	 * them, so the size follows the pinch from where it started.
	 */
	private float scaleStartSpan;
	private int scaleStartValue;
	/**
	 * Receives screen on and off broadcasts; registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver powerReceiver;
	/**
	 * True between onWindowShown and onWindowHidden; updateInteractView starts the hint pulse only
	 * while it is set.
	 */
	private boolean foreground;
	TextView contactView;
	View adContainer;
	View adDragView;
	AdView adView;
	View contactBanner;
	TextView interactView;
	/**
	 * Mirrors setup_autohide_action_bar. When set, setSettingsMode leaves the upper content hidden
	 * on return, and ScrollBlockListener hides that content on scroll.
	 */
	private boolean hiddenSetupContent;
	/**
	 * Mirrors setup_combined_orientation_aware and is read through
	 * useComponentCombinedOrientationSettings.
	 */
	boolean combinedOrientationAware;
	/**
	 * Created once in initializeSetup and null until then, so the methods that use it check for
	 * null and do nothing before setup.
	 */
	public EngineBinding engineBinding;
	/**
	 * Every control keyed by the id of its main button, including the hidden direction and range
	 * children that registerChildComponent adds. onTouch resolves touched views through it.
	 */
	public Map<Integer, KeyMapperComponent> componentsById;
	/**
	 * Top-level controls only, keyed by name. registerComponent fills it, and unregisterComponent
	 * removes an entry only when the name still maps to the same object.
	 */
	public Map componentsByName;
	/**
	 * Controls keyed by the id of their secondary button, so a touch on that button reaches its
	 * owner.
	 */
	public Map secondaryComponents;
	/**
	 * Controls keyed by the id of their top-left resize handle; bottomRightComponents does the
	 * same for the bottom-right handle.
	 */
	public Map topLeftComponents;
	public Map bottomRightComponents;
	public ViewGroup setupRoot;
	public ViewGroup setupContainer;
	/**
	 * The panel width taken from the layout. positionSetup clamps this base width to between a
	 * third and 85% of the screen.
	 */
	public int setupContainerWidth;
	public ViewGroup componentBlock;
	public ViewGroup generalBlock;
	public View setupHandle;
	public ScrollFixableView setupContent;
	public ViewGroup setupContentInnerB;
	public SystemDialogSpinner inputProfileSpinner;
	public SystemDialogSpinner naturalOrientationSpinner;
	/**
	 * The control a pinch resizes. It is set on the first finger down over a scalable control and
	 * cleared when that control's touch ends.
	 */
	public KeyMapperComponent scaledComponent;
	public ScaleGestureDetector scaleDetector;
	/**
	 * Timer task that calls updateDiscoveryState and tick every poll interval while the window is
	 * shown.
	 */
	public ServiceComponentTouchTask componentTouchTask;
	private ServiceConnection engineConnection = new EngineServiceConnection(this);
	private ServiceConnection overlayConnection = new OverlayServiceConnection(this);
	private ComponentFactory componentFactory = new ComponentFactory();
	private ComponentRegistry componentRegistry = new ComponentRegistry();
	public String selectedProfile = null;
	public String profileName = null;
	/**
	 * While set, onTouch consumes every touch on the panel without acting on it.
	 */
	public boolean touchBlocked = false;
	public boolean updatePending = false;
	/**
	 * Starts true and is set by ProfileApplier, activateProfile and applySelectedProfile. When it
	 * is set, onWindowShown removes the overlay and stops the engine's devices, so nothing is
	 * mapped while the editor is shown.
	 */
	boolean needsReload = true;
	/**
	 * Set by the overlay connection once the overlay controller exists.
	 */
	boolean overlayPrepared = false;
	/**
	 * Number of failed banner loads since the last successful one.
	 */
	int adRetryCount = 0;
	/**
	 * Controls currently held by a finger. tick skips its pass while any is held, and startTouch
	 * scrolls the panel only for the first one.
	 */
	Set touchedComponents = new HashSet<>();
	public boolean calculateDecorations = false;
	public boolean hideNonTouch = false;
	public boolean disableScroll = false;
	/**
	 * Label rows made by registerComponent, inflateLabel and inflateEditList that
	 * PendingViewsFlush has not yet added to the strategy list.
	 */
	LinkedList inflatedViews = new LinkedList<>();
	/**
	 * Views queued by addExtraView for PendingViewsFlush to detach from their parents.
	 */
	LinkedList extraViews = new LinkedList<>();
	/**
	 * Jam countdown in ticks. While it is above 1, each tick lowers it by one. At 1, tick scans
	 * for a control stuck active and sets 10 again if it finds one, or 0 if it finds none.
	 */
	int jamCounter = 0;
	/**
	 * Copied from isAdPinned. When set, dragging a control no longer drags the banner with it.
	 */
	private boolean hideAd = false;
	/**
	 * Mirrors setup__profile_download_auto. When set, a missing profile for the foreground app is
	 * looked up on the profile server.
	 */
	boolean autoDownload = true;
	private ProfileStore profileStore = new ProfileStore();
	private ProfileSpec profileSpec = new ProfileSpec();
	/**
	 * Same value as uiTransparencyEnabled, under the name the button views read.
	 */
	public static boolean translucentMode = false;
	/**
	 * The engine that polls every device; engineController is the same object under the name the
	 * input method uses.
	 */
	public EngineController engine;
	public EngineController engineController;
	public EngineManager activeManager;
	/**
	 * The touch-map overlay; overlayController is the same object.
	 */
	public OverlayController overlay;
	public OverlayController overlayController;
	public View overlayView;
	/**
	 * Set by publish when the overlay has anything to show, and cleared by stopOverlay.
	 */
	public boolean overlayVisible;
	/**
	 * Built together with the engine. It creates controls for the engine's devices and holds their
	 * mappings, and EngineBinding forwards its calls to it.
	 */
	public DeviceDiscoveryManager mapper;
	public KernelDeviceManager kernelDevice;
	public StickCalibrator stickCalibrator = new StickCalibrator();
	/**
	 * Axis controls get their stored calibration as the mapper makes them.
	 */
	public final AxisRegistry axisRegistry = new AxisRegistry();
	/**
	 * Lays a control out again after its strategy changed it.
	 */
	public final ComponentUpdater deviceManager = new ComponentUpdater(this);
	/**
	 * Set while the automatic profile check runs; null while it is stopped.
	 */
	public Timer timer;
	public boolean animateHint;
	public boolean loaded;
	public boolean calibrationActive;
	public boolean setupActive;
	public boolean showEventToasts;
	/**
	 * The S names of views and flags kept above under their W names; each is set wherever its
	 * twin is.
	 */
	public ViewGroup containerLayout;
	public KeyMapperAbsoluteLayout layout;
	public ScrollFixableView scrollView;
	public SystemDialogSpinner deviceNaturalOrientationSpinner;
	public boolean vibrationEnabled;
	/**
	 * The same list object as tactileSamples during calibration; startTactileCalibration sets both
	 * and endTactileCalibration clears both.
	 */
	public List<TouchSample> calibrationListeners;

	/**
	 * Picks the mode a control starts in. A control attached to a mouse device is enabled as a
	 * side effect and gets a mouse mode: STICK_MOUSE for a stick, a wheel mode for an Axis2 input
	 * whose wheel direction is positive or negative, and BUTTON_MOUSE otherwise. An Axis2 button
	 * with neither direction also ends at BUTTON_MOUSE. Any other control takes BUTTON_KEY when it
	 * is key-only, and its default mode otherwise.
	 */
	static OperationMode resolveMode(KeyMapperService window, KeyMapperComponent component) {
		OperationMode mode;
		if (window.isMouseComponent(component)) {
			component.setEnabled(true);
			if (component.isStick()) {
				mode = OperationMode.STICK_MOUSE;
			} else {
				if (component.getInput() != null && component.getInput() instanceof Axis2) {
					if (component.wheelDirection == KeyMapperComponent.DIRECTION_POSITIVE) {
						return OperationMode.BUTTON_WHEEL_POSITIVE;
					}
					if (component.wheelDirection == KeyMapperComponent.DIRECTION_NEGATIVE) {
						return OperationMode.BUTTON_WHEEL_NEGATIVE;
					}
				}
				mode = OperationMode.BUTTON_MOUSE;
			}
		} else {
			mode = component.isKeyOnly() ? OperationMode.BUTTON_KEY : component.getDefaultMode();
		}
		return mode;
	}

	/**
	 * Inflates the panel into the window layout, finds and wires each view, copies the display
	 * settings into fields and binds the settings check boxes to their preference keys. It then
	 * marks the views ready and tries initializeSetup. The service itself listens to most views,
	 * so onClick and onTouch switch on the ids wired here.
	 */
	static void initViews(KeyMapperService window, FrameLayout layout) {
		// The activate color is read once and handed to LayoutUtils as its color filter.
		window.activeColor = window.getResources().getColor(R.color.activate);
		LayoutUtils.setActivateColor(window.activeColor);
		window.setupRoot = (ViewGroup) window.inflater.inflate(R.layout.main, layout, true);
		window.containerLayout = window.setupRoot;
		window.setupRoot.setOnTouchListener(window);
		ViewGroup generalContainer = (ViewGroup) window.setupRoot.findViewById(R.id.block_setup_container_general);
		// The general settings start collapsed. Only section headers and separators stay visible,
		// so each section opens through its header.
		for (int index = 0; index < generalContainer.getChildCount(); index++) {
			View child = generalContainer.getChildAt(index);
			if (!"tag_header_collapsible_separator".equals(child.getTag())
					&& !"tag_header_collapsible".equals(child.getTag())) {
				child.setVisibility(View.GONE);
			}
		}
		// Each collapsible header gets the expand icon on its first child. When that child is a
		// Button, the listener goes on the button, which takes the click; otherwise the header row
		// itself listens.
		List headers = LayoutUtils.findViewsWithTag(window.setupRoot, "tag_header_collapsible");
		for (View header : (List<View>) headers) {
			TextView label = (TextView) ((ViewGroup) header).getChildAt(0);
			label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_1_navigation_expand, 0);
			if (label instanceof Button) {
				label.setOnClickListener(new HeaderButtonToggleListener(window, headers));
				continue;
			}
			header.setOnClickListener(new HeaderToggleListener(window, headers));
		}
		window.mainContainer = (KeyMapperAbsoluteLayout) window.findView(R.id.main_container);
		window.layout = window.mainContainer;
		window.getMainContainer().setOnTouchListener(window);
		// The strategy list is the parent of its end separator; PendingViewsFlush inserts label
		// rows just above that separator.
		window.strategyContainer = (ViewGroup) window.getMainContainer().findViewById(R.id.setup_strategy_separator_end)
				.getParent();
		if (ColorSettings.isDebugFlagSet("color", window)) {
			window.getMainContainer().setBackgroundColor(Color.RED);
		}
		// The window frame, the root and the main container all send touches to onTouch, where a
		// tap on empty space toggles the panel.
		layout.setOnTouchListener(window);
		window.contactView = (TextView) window.findView(R.id.contact);
		// Views are only set up when the contact label has not been altered
		if (window.contactView.getText().toString().indexOf("inco") != -1) {
			// These maps are concurrent because tick copies componentsById's values on its timer
			// thread while controls are registered and removed on other threads.
			window.componentsById = new ConcurrentHashMap<>();
			window.componentsByName = new ConcurrentHashMap<>();
			window.secondaryComponents = new ConcurrentHashMap<>();
			window.topLeftComponents = new ConcurrentHashMap<>();
			window.bottomRightComponents = new ConcurrentHashMap<>();
			window.setupHandle = window.findView(R.id.setup_handle);
			window.setupHandle.setOnTouchListener(window);
			window.setupContainer = (ViewGroup) window.findView(R.id.setup_container_block);
			// Read before positionSetup first changes the width, so it holds the layout's own
			// value.
			window.setupContainerWidth = window.setupContainer.getLayoutParams().width;
			window.componentBlock = (ViewGroup) window.findView(R.id.setup_container_component_block);
			window.generalBlock = (ViewGroup) window.findView(R.id.setup_container_general_block);
			window.setupContentInnerA = (ViewGroup) window.findView(R.id.setup_content_inner_a);
			window.setupContent = (ScrollFixableView) window.findView(R.id.setup_content);
			window.scrollView = window.setupContent;
			// The display settings are copied into fields here, and onSharedPreferenceChanged
			// keeps them current.
			window.setHiddenSetupContent(ColorSettings.isAutohideActionBar(window.settings));
			window.advancedMode = ColorSettings.getBoolean("setup_advanced_mode", false, window.settings);
			window.interactDisplay = ColorSettings.getBoolean("setup_interact_display", true, window.settings);
			uiTransparencyEnabled = ColorSettings.getBoolean("setup_ui_transparency_enabled", true, window.settings);
			translucentMode = uiTransparencyEnabled;
			window.autoDownload = ColorSettings.getBoolean("setup__profile_download_auto", true, window.settings);
			window.hapticFeedback = ColorSettings.getBoolean("setup_touch_haptic_feedback", false, window.settings);
			window.vibrationEnabled = window.hapticFeedback;
			window.calculateDecorations = ColorSettings.isCalculateDecorations(window.settings);
			window.partialOffScreen = ColorSettings.isPartialOffScreenControls(window.settings);
			window.hideNonTouch = ColorSettings.isHideNonTouchWidgets(window.settings);
			window.disableScroll = ColorSettings.isDisableComponentScroll(window.settings);
			window.combinedOrientationAware = ColorSettings.getContextBoolean("setup_combined_orientation_aware", false,
					window.getApplicationContext());
			window.setupContentInnerB = (ViewGroup) window.findView(R.id.setup_content_inner);
			window.setupHeader = (ViewGroup) window.findView(R.id.setup_header);
			window.setupHeader.setOnTouchListener(window);
			window.interactView = (TextView) window.findView(R.id.interact);
			window.acceptButton = window.findView(R.id.accept);
			window.acceptButton.setOnClickListener(window);
			window.backButton = window.findView(R.id.back);
			window.backButton.setOnClickListener(window);
			window.setupSettingsLabel = window.findView(R.id.setup_settings_label);
			window.generalConfigButton = (ImageButton) window.findView(R.id.setup_general_configuration);
			window.generalConfigButton.setOnClickListener(window);
			window.profileRefreshButton = (ImageButton) window.findView(R.id.setup_input_profile_refresh_2);
			window.profileRefreshButton.setOnClickListener(window);
			window.findView(R.id.setup_input_profile_save).setOnClickListener(window);
			window.findView(R.id.setup_input_profile_delete_2).setOnClickListener(window);
			window.overflowButton = window.findView(R.id.overflow);
			window.overflowButton.setOnClickListener(window);
			window.findView(R.id.setup_input_profile_import).setOnClickListener(window);
			window.findView(R.id.setup_input_profile_export).setOnClickListener(window);
			window.findView(R.id.setup_input_profile_save).setOnClickListener(window);
			window.findView(R.id.setup_input_profile_delete_2).setOnClickListener(window);
			window.findView(R.id.setup_help_2).setOnClickListener(window);
			window.inputProfileSpinner = (SystemDialogSpinner) window.findView(R.id.input_profile);
			// The profile dialog gets a title, no filter, and an Auto button whose click reaches
			// ProfileSpinnerListener.
			window.inputProfileSpinner.titleResId = R.string.input_profile_select_dialog_title;
			window.inputProfileSpinner.filterEnabled = false;
			window.inputProfileSpinner.autoEnabled = true;
			window.inputProfileSpinner.autoLabelResId = R.string.input_profile_select_dialog_auto_label;
			// The profile names are listed now, but a runnable posted to the main looper fills the
			// adapter, so the spinner is still empty when the lines below run.
			window.refreshProfileNames();
			window.inputProfileSpinner.setOnItemSelectedListener(window);
			window.inputProfileSpinner.dialogListener = new ProfileSpinnerListener(window);
			window.inputProfileSpinner.setOnTouchListener(window);
			window.autoInputProfileSet = (CheckBox) window.findView(R.id.setup_auto_input_profile_set);
			window.autoInputProfileSet.setOnCheckedChangeListener(window);
			// The listener is attached first, so setChecked writes the stored value back through
			// onCheckedChanged.
			window.autoInputProfileSet.setChecked(window.isAutoInputProfileSet());
			window.multitouchAreaColorView = (TextView) window.findView(R.id.setup_ui_multitouch_area_color);
			// Each color setter stores the color and paints its swatch; the multitouch and hybrid
			// pointer setters also pass the color to OverlayController.
			window.setMultitouchAreaColor(ColorSettings.getMultitouchAreaColor(window.getApplicationContext()));
			window.multitouchAreaColorView.setOnClickListener(window);
			((TextView) window.findView(R.id.setup_ui_multitouch_area_color)).setOnClickListener(window);
			window.editOverlayColorView = (TextView) window.findView(R.id.setup_ui_edit_overlay_color);
			window.setEditOverlayColor(ColorSettings.getEditOverlayColor(window.getApplicationContext()));
			window.editOverlayColorView.setOnClickListener(window);
			((TextView) window.findView(R.id.setup_ui_edit_overlay_color)).setOnClickListener(window);
			window.editWidgetColorView = (TextView) window.findView(R.id.setup_ui_edit_widget_color);
			window.setEditWidgetColor(ColorSettings.getEditWidgetColor(window.getApplicationContext()));
			window.editWidgetColorView.setOnClickListener(window);
			((TextView) window.findView(R.id.setup_ui_edit_widget_color)).setOnClickListener(window);
			window.hybridPointerColorView = (TextView) window.findView(R.id.setup_ui_hybrid_pointer_color);
			window.setHybridPointerColor(ColorSettings.getHybridPointerColor(window.getApplicationContext()));
			window.hybridPointerColorView.setOnClickListener(window);
			((TextView) window.findView(R.id.setup_ui_hybrid_pointer_color)).setOnClickListener(window);
			// Each check box is tied to a preference key and a default. ColorSettings forwards the
			// key and default to AppSettings.bindCheckBox and does not pass the preferences
			// argument on. The keys the window caches are read again in onSharedPreferenceChanged.
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_usb_device_autoaccept),
					"setup_usb_device_autoaccept", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_operation_on_screen_control),
					"setup_on_screen_control", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_gamepad_complete_touch_virtual),
					"setup_gamepad_complete_touch_virtual", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_discovery_active),
					ColorSettings.DISCOVERY_ACTIVE_KEY, false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_discovery_autoapply),
					ColorSettings.DISCOVERY_AUTOAPPLY_KEY, false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_operation_key_sequencer_enabled),
					"setup_key_sequencer", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_operation_on_sleep_pause),
					"setup_operation_mapper_on_sleep_pause", true, window.settings);
			// The auto profile check period in milliseconds, default 5000. startPeriodicCheck
			// reads the same key when it schedules its timer.
			ColorSettings.bindEditText((EditText) window.findView(R.id.setup_operation_auto_input_profile_period),
					"setup_operation_auto_input_profile_period", 5000, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_advanced_mode),
					"setup_advanced_mode", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_interact_display),
					"setup_interact_display", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_profile_download_auto),
					"setup__profile_download_auto", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_touch_haptic_feedback),
					"setup_touch_haptic_feedback", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_hide_disabled_components),
					"setup_hide_disabled_components", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_autohide_action_bar),
					"setup_autohide_action_bar", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_hide_non_touch_widgets),
					"setup_hide_non_touch_widgets", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_calculate_decorations),
					"setup_calculate_decorations", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_transparency_enabled),
					"setup_ui_transparency_enabled", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_partial_off_screen_controls),
					"setup_partial_off_screen_controls", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_manage_unknown_keycodes),
					"setup_manage_unknown_keycodes", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_on_boot_autostart),
					"setup_on_boot_autostart", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_on_start_minimize),
					"setup_on_start_minimize", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_on_start_show_tips),
					"setup_on_start_show_tips", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_disable_component_scroll),
					"setup_disable_component_scroll", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_net_stream_system_keys),
					"setup_net_sream_system_keys", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_sensor_output_enable),
					"setup_sensor_ouput_enable", true, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_profile_calibration_data_load),
					"setup__profile_calibration_data_load", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_combined_orientation_aware),
					"setup_combined_orientation_aware", false, window.settings);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_usb_device_enable),
					"setup_usb_device_enable", false, window.settings);
			((Button) window.findView(R.id.setup_net_device_priority))
					.setOnClickListener(new NetDevicePriorityListener(window));
			((Button) window.findView(R.id.setup_input_device_ignore))
					.setOnClickListener(new InputDeviceIgnoreListener(window));
			// The capture button is enabled only while unknown USB device debugging is on. After
			// this, onSharedPreferenceChanged keeps it in step with the setting.
			CheckBox unknownDebugBox = (CheckBox) window.findView(R.id.setup_usb_device_unknown_debug);
			ColorSettings.bindCheckBox((CheckBox) window.findView(R.id.setup_usb_device_unknown_debug),
					"setup_usb_device_unknown_debug", false, window.settings);
			window.usbCapturerButton = (Button) window.findView(R.id.setup_usb_capturer_show);
			window.usbCapturerButton.setEnabled(unknownDebugBox.isChecked());
			window.usbCapturerButton.setOnClickListener(new UsbCapturerListener(window));
			window.uiDevicePersistentColor = (CheckBox) window.findView(R.id.setup_ui_device_persistent_color);
			window.uiDevicePersistentColor.setOnCheckedChangeListener(window);
			window.uiDevicePersistentColor.setChecked(ColorSettings.isUiDevicePersistentColor(window.getApplicationContext()));
			window.naturalOrientationSpinner = (SystemDialogSpinner) window.findView(R.id.setup_device_natural_orientation);
			window.deviceNaturalOrientationSpinner = window.naturalOrientationSpinner;
			// The orientation spinner stores its position, not a value, under
			// setup_device_natural_orientation, and onItemSelected writes each new position back.
			window.naturalOrientationSpinner.setSelection(window.settings.getInt("setup_device_natural_orientation", 0));
			window.naturalOrientationSpinner.setOnItemSelectedListener(window);
			// The service is both the context and the scale listener; onTouch feeds the detector
			// the events of touched controls.
			window.scaleDetector = new ScaleGestureDetector(window, window);
			// viewsInitialized is set only after the banner and colors are in place, and
			// initializeSetup is tried right after. When the engine connected first, during
			// onCreate, its own call returned early, and this call is the one that completes
			// setup.
			window.initAdViews();
			window.updateAdVisibility();
			window.setSettingsMode(false);
			window.applyTransparency();
			window.viewsInitialized = true;
			window.initializeSetup();
		}
	}

	/**
	 * Each of these small helpers sets one window field and returns the value it stored.
	 */
	static boolean markReloadNeeded(KeyMapperService window) {
		window.needsReload = true;
		return true;
	}

	static int markJammed(KeyMapperService window) {
		window.jamCounter = 10;
		return 10;
	}

	static int resetAdRetryCount(KeyMapperService window) {
		window.adRetryCount = 0;
		return 0;
	}

	static boolean markOverlayPrepared(KeyMapperService window) {
		window.overlayPrepared = true;
		return true;
	}

	/**
	 * Opens the support screen as a new task and passes sku when one is given. When called with
	 * the service as context, it also hides the window so the window does not cover the screen.
	 */
	public static void openSupport(String sku, Context context) {
		Intent intent = new Intent(context, SupportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (sku != null) {
			intent.putExtra("sku", sku);
		}
		context.startActivity(intent);
		if (context instanceof KeyMapperService) {
			((KeyMapperService) context).hideWindow();
		}
	}

	/**
	 * Lays a button out centred on the screen and attaches it to the main container through a post
	 * to the main looper, so this may run off that thread. Until the post runs the button has no
	 * layout params, and placeComponent then records only the position.
	 */
	private DecoratedButton addComponentView(int width, int height, DecoratedButton button) {
		DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(getApplicationContext());
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, metrics.widthPixels / 2,
				metrics.heightPixels / 2);
		// The service handles touches on every control view it adds.
		button.setOnTouchListener(this);
		new Handler(Looper.getMainLooper()).post(new ComponentViewAdder(this, button, params));
		return button;
	}

	/**
	 * Creates the views of a top-level control and indexes it. Width comes from layer and height
	 * from column, both in dp. A control with resize handles gets two 48 dp handle buttons, each
	 * indexed by its own id. The caption row is inflated hidden and waits in inflatedViews for
	 * flushPendingViews. The method is synchronized, like unregisterComponent, so the maps change
	 * one control at a time.
	 */
	public final synchronized KeyMapperComponent registerComponent(KeyMapperComponent component) {
		componentsByName.put(component.getName(), component);
		int width = LayoutUtils.dpToPx(component.layer, getApplicationContext());
		int height = LayoutUtils.dpToPx(component.column, getApplicationContext());
		component.setButton(addComponentView(width, height,
				ComponentFactory.createButton(component.label, LayoutUtils.dpToPx(component.index, getApplicationContext()),
						component.panel, false, component.keyColor, component.getIcon(), getApplicationContext())));
		if (component.hasResizeHandles()) {
			int handleWidth = LayoutUtils.dpToPx(48, getApplicationContext());
			int handleHeight = LayoutUtils.dpToPx(48, getApplicationContext());
			DecoratedButton topLeft = ComponentFactory.createButton(component.label,
					LayoutUtils.dpToPx(24, getApplicationContext()),
					Decoration.TOPLEFT_TOUCH, false, component.keyColor, component.getIcon(), getApplicationContext());
			component.setTopLeftHandle(addComponentView(handleWidth, handleHeight, topLeft));
			topLeftComponents.put(topLeft.getId(), component);
			DecoratedButton bottomRight = ComponentFactory.createButton(component.label,
					LayoutUtils.dpToPx(24, getApplicationContext()),
					Decoration.BOTTOMRIGHT_TOUCH, false, component.keyColor, component.getIcon(), getApplicationContext());
			component.setBottomRightHandle(addComponentView(handleWidth, handleHeight, bottomRight));
			bottomRightComponents.put(bottomRight.getId(), component);
		}
		// Indexed by the main button's id only after setButton, because the id belongs to the
		// button created just above.
		componentsById.put(component.getButton().getId(), component);
		if (component.hasSecondaryButton()) {
			addSecondaryView(width, height,
					ComponentFactory.createButton(component.label, LayoutUtils.dpToPx(component.index, getApplicationContext()),
							component.panel, true, component.keyColor, component.getIcon(), getApplicationContext()), component);
		}
		// The caption row's label button gets a fresh id and opens the control's settings when
		// clicked; the children below attach to this same label.
		View view = inflater.inflate(R.layout.view_item_key_mapper_component, null);
		Button button = (Button) view.findViewWithTag("label");
		button.setId(LayoutUtils.generateViewId());
		component.captionButton = button;
		button.setOnClickListener(new ComponentLabelListener(this, component));
		component.updateLabel((Context) this);
		view.setVisibility(View.GONE);
		addInflatedView(view);
		// Each direction, diagonal and range child that exists gets its own hidden view and is
		// indexed by id, not by name.
		if (component.getUp() != null) {
			registerChildComponent(component.getUp());
			component.getUp().attachLabel(button);
		}
		if (component.getDown() != null) {
			registerChildComponent(component.getDown());
			component.getDown().attachLabel(button);
		}
		if (component.getLeft() != null) {
			registerChildComponent(component.getLeft());
			component.getLeft().attachLabel(button);
		}
		if (component.getRight() != null) {
			registerChildComponent(component.getRight());
			component.getRight().attachLabel(button);
		}
		if (component.getUpRight() != null) {
			registerChildComponent(component.getUpRight());
			component.getUpRight().attachLabel(button);
		}
		if (component.getUpLeft() != null) {
			registerChildComponent(component.getUpLeft());
			component.getUpLeft().attachLabel(button);
		}
		if (component.getDownRight() != null) {
			registerChildComponent(component.getDownRight());
			component.getDownRight().attachLabel(button);
		}
		if (component.getDownLeft() != null) {
			registerChildComponent(component.getDownLeft());
			component.getDownLeft().attachLabel(button);
		}
		if (component.getRangeMax() != null) {
			registerChildComponent(component.getRangeMax());
			component.getRangeMax().attachLabel(button);
		}
		if (component.getRangeCenter() != null) {
			registerChildComponent(component.getRangeCenter());
			component.getRangeCenter().attachLabel(button);
		}
		if (component.getRangeMin() != null) {
			registerChildComponent(component.getRangeMin());
			component.getRangeMin().attachLabel(button);
		}
		return component;
	}

	/**
	 * Inflates a row, gives its label a fresh id and optional text and color, and queues the row
	 * for the strategy list. The row stays detached until flushPendingViews runs.
	 */
	public final View inflateLabel(int layoutId, CharSequence text, Integer textColor) {
		View view = inflater.inflate(layoutId, null);
		TextView label = (TextView) view.findViewWithTag("label");
		label.setId(LayoutUtils.generateViewId());
		if (text != null) {
			label.setText(text);
		}
		if (textColor != null) {
			label.setTextColor(textColor.intValue());
		}
		addInflatedView(view);
		return view;
	}

	/**
	 * Makes a single-entry edit list row, queued like the label rows. Entries are set only for a
	 * positive resource id. Focus moves left to the profile spinner and right to the accept
	 * button.
	 */
	public final SettingEditList inflateEditList(int entries) {
		View view = inflater.inflate(R.layout.view_item_edit_list_single, null);
		SettingEditList list = (SettingEditList) view.findViewWithTag("field");
		if (entries > 0) {
			list.setEntries(entries);
		}
		list.setNextFocusLeftId(R.id.input_profile);
		list.setNextFocusRightId(R.id.accept);
		list.setId(LayoutUtils.generateViewId());
		addInflatedView(view);
		return list;
	}

	/**
	 * Like registerComponent, but for a child of a stick: it creates views and an id entry only,
	 * with no name entry and no caption. The button starts hidden until applyComponentMode shows
	 * it for a mode that uses it.
	 */
	private void registerChildComponent(KeyMapperComponent component) {
		int width = LayoutUtils.dpToPx(component.layer, getApplicationContext());
		int height = LayoutUtils.dpToPx(component.column, getApplicationContext());
		component.setButton(addComponentView(width, height,
				ComponentFactory.createButton(component.label, LayoutUtils.dpToPx(component.index, getApplicationContext()),
						component.panel, false, component.keyColor, component.getIcon(), getApplicationContext())));
		componentsById.put(component.getButton().getId(), component);
		if (component.hasSecondaryButton()) {
			addSecondaryView(width, height,
					ComponentFactory.createButton(component.label, LayoutUtils.dpToPx(component.index, getApplicationContext()),
							component.panel, true, component.keyColor, component.getIcon(), getApplicationContext()), component);
		}
		component.getButton().setVisibility(View.GONE);
	}

	/**
	 * Adds a secondary button hidden. applyComponentMode shows it for the modes that need it, and
	 * the id map lets onTouch find its owner.
	 */
	private void addSecondaryView(int width, int height, DecoratedButton button, KeyMapperComponent component) {
		addComponentView(width, height, button);
		button.setVisibility(View.GONE);
		component.setSecondaryButton(button);
		secondaryComponents.put(button.getId(), component);
	}

	private void addInflatedView(View view) {
		inflatedViews.add(view);
	}

	/**
	 * Empties the calibration samples but keeps calibration running, because the list stays
	 * non-null.
	 */
	public final void clearTactileSamples() {
		if (tactileSamples != null) {
			tactileSamples.clear();
		}
	}

	/**
	 * Creates the window view once and builds the panel into it.
	 */
	@Override
	public final boolean prepareWindow() {
		if (windowView == null) {
			windowView = new WindowView(this);
			initWindow(windowView);
		}
		return true;
	}

	/**
	 * Shows tips unless the service starts minimized. A suggestion dialog appears when DeviceInfo
	 * reports another accessibility service. Another appears, with a button that opens the
	 * accessibility settings, when this package declares an accessibility service that is not
	 * running. The method then sets the started flag and builds the views. Thread.run executes the
	 * initializer on the calling thread, so the views exist when this method returns.
	 */
	final void initWindow(FrameLayout layout) {
		if (!ColorSettings.isStartMinimize(settings)) {
			new StartupHelpAction(this);
			WelcomeDialog.showTips(true, this);
		}
		boolean accessibilityEnabled = SystemUtils.isAccessibilityEnabled(this);
		if (accessibilityEnabled) {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			DialogHelper.showSuggestion(getResources()
					.getString(R.string.dialog_accesibility_settings_enabled_warning_message),
					"dialog_accesibility_disable_suggestion", null, (Context) this);
		}
		boolean keymapperAccessibilityRunning = SystemUtils.isKeymapperAccessibilityRunning(this);
		if (!keymapperAccessibilityRunning && SystemUtils.isKeymapperAccessibilityAvailable()) {
			DialogHelper.showSuggestion(getResources()
					.getString(R.string.dialog_accesibility_settings_torrolix_enable_message),
					"dialog_accesibility_enable_torrolix_suggestion", new AccessibilityEnableListener(this), this);
		}
		// Records the start time; onDestroy removes it on a clean stop.
		ColorSettings.onServiceStart(getApplicationContext());
		new Thread(new WindowViewInitializer(this, layout)).run();
	}

	/**
	 * Writes the dump that contactSupport mails and tick attaches to crash reports. It contains
	 * the version and time, system and engine details, the display geometry, each screen corner
	 * mapped through toScreenPosition with zero size, and every preference. The separator line is
	 * added only while DebugConfig is enabled.
	 */
	private void appendDebugInfo(StringBuilder builder) {
		String version = SystemUtils.getVersionName(getApplicationContext());
		int versionCode = SystemUtils.getVersionCode(getApplicationContext());
		builder.append(getPackageName()).append(" ").append(version).append("[").append(versionCode).append("] ").append(new Date())
				.append("\n");
		builder.append(ColorSettings.isDebugSeparator(getApplicationContext())
				? "-------------------------------------------------------------------\n" : "");
		SystemUtils.appendSystemInfo(builder);
		monitorService.appendDebugInfo(builder);
		if (engineBinding != null) {
			engineBinding.appendDebugInfo(builder);
		}
		builder.append("\npositioning: \n");
		builder.append("\n\t Display Metrics = " + LayoutUtils.getDisplayMetrics(getApplicationContext()));
		builder.append("\n\t Display Rotation = " + LayoutUtils.getDisplayRotation(getApplicationContext()));
		builder.append("\n\t Device Default Orientation = " + LayoutUtils.getDefaultOrientation(getApplicationContext()));
		builder.append("\n\t Top Decoration = " + calculateDecorations + " " + LayoutUtils.getTopDecoration(setupRoot));
		builder.append("\n\t Bottom Decoration = " + calculateDecorations + " "
				+ LayoutUtils.getBottomDecoration((View) setupRoot, getApplicationContext()));
		Point screenSize = LayoutUtils.getScreenSize(false, getApplicationContext());
		builder.append("\n\t Full Screen Android dimensions = " + screenSize);
		builder.append("\n\t Full Screen Native dimensions = "
				+ LayoutUtils.getNativeScreenSize(false, getApplicationContext()));
		// Each corner of the full screen is converted as a zero-sized control would be, which
		// shows how rotation and decorations shift positions.
		Point topLeft = new Point(0, 0);
		builder.append("\n\t (" + topLeft + ") -> ("
				+ LayoutUtils.toScreenPosition(topLeft.x, topLeft.y, 0, 0, calculateDecorations, setupRoot, getApplicationContext()) + ")");
		Point bottomLeft = new Point(0, screenSize.y);
		builder.append("\n\t (" + bottomLeft + ") -> ("
				+ LayoutUtils.toScreenPosition(bottomLeft.x, bottomLeft.y, 0, 0, calculateDecorations, setupRoot, getApplicationContext()) + ")");
		Point topRight = new Point(screenSize.x, 0);
		builder.append("\n\t (" + topRight + ") -> ("
				+ LayoutUtils.toScreenPosition(topRight.x, topRight.y, 0, 0, calculateDecorations, setupRoot, getApplicationContext()) + ")");
		Point bottomRight = new Point(screenSize.x, screenSize.y);
		builder.append("\n\t (" + bottomRight + ") -> ("
				+ LayoutUtils.toScreenPosition(bottomRight.x, bottomRight.y, 0, 0, calculateDecorations, setupRoot, getApplicationContext()) + ")");
		builder.append("\npreferences: \n");
		// A TreeMap sorts the preferences by key, so successive dumps line up.
		for (Map.Entry entry : new TreeMap<>(settings.getAll()).entrySet()) {
			builder.append("\t\t").append((String) entry.getKey()).append(" : ").append(entry.getValue()).append("\n");
		}
	}

	/**
	 * Redraws a control for a press state. pressedFlags is a bit mask of what holds the control:
	 * tick passes 1 for the input's own state, touches pass 2, and setInputProfile clears both
	 * with 5. Views change only when the mask changes. A release shows released only once every
	 * bit is clear, and a jammed control keeps its jammed look. The main container selects the
	 * master on each press call and deselects it when a release changes the mask.
	 */
	public final void updateComponentState(KeyMapperComponent component, boolean pressed, boolean active, int flag) {
		double deflectionY = 0.0;
		// The views to repaint are collected once and cached on the control. A grouped control
		// lights every button of its group, unless its own secondary button is visible, in which
		// case only its two buttons are used. An ungrouped control uses its own button.
		if (component.views == null) {
			component.views = new ArrayList<>();
			if (component.group != null) {
				if (component.getSecondaryButton() != null && component.getSecondaryButton().getVisibility() == View.VISIBLE) {
					component.views.add(component.getButton());
					component.views.add(component.getSecondaryButton());
				} else {
					synchronized (this) {
						for (KeyMapperComponent other : (Collection<KeyMapperComponent>) componentsById.values()) {
							if (component.group.equals(other.group)) {
								component.views.add(other.getButton());
								if (other.getSecondaryButton() != null) {
									component.views.add(other.getSecondaryButton());
								}
							}
						}
					}
				}
			} else {
				component.views.add(component.getButton());
			}
		}
		OperationMode mode = component.getMode();
		InputSource input = component.getInput();
		// Pointer-based stick modes show the deflection on the button. The normalized values are
		// adjusted by the control's flags and then written crossed: offsetX takes the y value and
		// offsetY the x value. With no flags set, x 0.5 and y -0.2 give offsetX -0.2 and offsetY
		// 0.5. When inactive, both become 0.
		if (input != null && component.showsDeflection() && component.isStick() && input != null && mode.pointerBased) {
			double deflectionX;
			if (active) {
				deflectionX = input.getNormalizedX();
				deflectionY = input.getNormalizedY();
				if (component.isInvertX()) {
					deflectionX = -deflectionX;
				}
				if (component.sticky) {
					deflectionY = -deflectionY;
				}
				if (component.holdToRepeat) {
					double swap = deflectionY;
					deflectionY = deflectionX;
					deflectionX = swap;
				}
			} else {
				deflectionX = 0.0;
			}
			DecoratedButton button = component.getButton();
			// Invalidates only when an offset changed, because this runs for every control on
			// every tick.
			if (deflectionY != button.offsetX || deflectionX != button.offsetY) {
				button.offsetX = deflectionY;
				button.offsetY = deflectionX;
				button.invalidate();
			}
		}
		// The previous mask decides whether anything visible changed, so a repeated press with the
		// same flag repaints nothing.
		int previousFlags = component.pressedFlags;
		if (pressed) {
			component.pressedFlags |= flag;
			if (previousFlags != component.pressedFlags) {
				for (DecoratedButton button : (List<DecoratedButton>) component.views) {
					if (component.isJammed()) {
						button.showJammed();
						continue;
					}
					if (active) {
						button.showActive();
						continue;
					}
					button.showPressed();
				}
			}
			getMainContainer().selectComponent(!component.isMaster() ? component.getMaster() : component, mode);
		} else {
			component.pressedFlags &= ~flag;
			if (previousFlags != component.pressedFlags) {
				if (component.pressedFlags == 0) {
					for (DecoratedButton button : (List<DecoratedButton>) component.views) {
						if (!component.isJammed()) {
							button.showReleased();
						}
					}
				}
				getMainContainer().deselectComponent(!component.isMaster() ? component.getMaster() : component);
			}
		}
	}

	/**
	 * Builds a support mail whose body holds the debug dump between two short notes, hands it to
	 * the mail helper, and hides the window so it does not cover the mail app.
	 */
	public final void contactSupport() {
		StringBuilder builder = new StringBuilder();
		builder.append("Thanks for taking the time of contacting me. I'll do my best to help you. Please try to explain what happens with the app. ");
		builder.append("\n");
		builder.append("\nFollowing there is a debug dump appended with information from your installation.\n");
		appendDebugInfo(builder);
		StringBuilder message = builder.append("\n")
				.append("\nPreceeding there is a debug dump appended with information from your installation.\n Please try to explain what happens with the app.\n");
		MailUtils.sendContactMail("PadwrightKeymapper v" + SystemUtils.getVersionName(getApplicationContext())
				+ " Contact ", message, this);
		hideWindow();
	}

	/**
	 * Saves the panel under the given name, or under the CURRENT preset name when that is empty,
	 * and makes it active. The spinner list is rebuilt, the name is stored as active and selected,
	 * reload is marked, and the profile is published to the engine. Nothing happens when
	 * canActivateProfile refuses, which is when the binding exists and the engine's virtual
	 * devices are not ready.
	 */
	public final void activateProfile(String profile) {
		if (profile.isEmpty()) {
			profile = ProfileName.CURRENT.getName(this);
		}
		if (canActivateProfile()) {
			profileStore.saveProfile(profile, this, true);
			hideWindow();
			refreshProfiles();
			saveActiveProfile(profile);
			setInputProfile(profile);
			needsReload = true;
			publishProfile();
			if (interactDisplay) {
				ToastUtils.show(R.string.message_process_profile_activate, getApplicationContext());
			}
		}
	}

	/**
	 * Applies the selected profile. An empty selection, or a visible preset not marked as default,
	 * first needs a user name, so the name dialog opens with the foreground app's package as the
	 * suggestion. Any other selection is saved under its own name, stored as active and published,
	 * without rebuilding the spinner list.
	 */
	public final void applySelectedProfile() {
		boolean needsName = false;
		String profile = getInputProfile();
		if (profile != null && !profile.isEmpty()) {
			for (ProfileName preset : ProfileName.values()) {
				if (!preset.isHidden && !preset.isDefault && preset.getName(this).equals(profile)) {
					needsName = true;
					break;
				}
			}
		} else {
			needsName = true;
		}
		if (needsName) {
			if (canActivateProfile()) {
				ProfileNameDialog.show(ProfileFileUtils.getForegroundProfileName(this), true, true, this);
			}
		} else if (canActivateProfile()) {
			profileStore.saveProfile(profile, this, true);
			hideWindow();
			saveActiveProfile(profile);
			needsReload = true;
			publishProfile();
			if (interactDisplay) {
				ToastUtils.show(R.string.message_process_profile_activate, getApplicationContext());
			}
		}
	}

	/**
	 * Asks before deleting a user profile. For a preset name it only selects NEW, which rebuilds
	 * the controls from the devices.
	 */
	private void confirmDeleteProfile(int titleId) {
		String profile = String.valueOf(getInputProfile());
		if (isUserProfile(profile)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
			builder.setTitle(titleId)
					.setMessage(getResources()
					.getString(R.string.setup_input_profile_delete_message) + " " + profile);
			builder.setPositiveButton(R.string.general_accept, new ProfileDeleteListener(this, profile));
			builder.setNegativeButton(R.string.general_cancel, new ProfileDeleteCancelListener(this));
			DialogHelper.show(builder.create(), true);
		} else {
			setInputProfile(ProfileName.NEW.getName(this));
		}
	}

	/**
	 * Copies every profile file from the app's files into the export directory, replacing files of
	 * the same name, and then toasts the directory's name. A profile that cannot be opened is
	 * skipped. Any other IOException ends the export and reaches the caller.
	 */
	protected final void exportProfiles() throws IOException {
		File destination = SystemUtils.getExportDirectory(true);
		for (String fileName : ProfileStore.listProfileFiles(getFilesDir())) {
			// Both streams are closed also when the target cannot be opened.
			try (InputStream input = getApplicationContext().openFileInput(fileName); OutputStream output = new FileOutputStream(new File(destination, fileName))) {
				StreamCopier.copy(input, output);
			} catch (FileNotFoundException e) {
				// profiles that cannot be opened are skipped
			}
		}
		ToastUtils.showText(getResources().getString(R.string.setup_input_profile_export_finished) + " "
				+ ProfileSpec.exportDirectoryName, this);
	}

	/**
	 * Removes the file, clears the stored active profile, rebuilds the list and falls back to NEW.
	 */
	public final void deleteProfile(String profile) {
		deleteFile(ProfileStore.profileFileName(profile));
		saveActiveProfile(null);
		refreshProfiles();
		setInputProfile(ProfileName.NEW.getName(this));
	}

	/**
	 * Saves the panel under a user name and ignores empty or preset names. The callable receives
	 * reassign as its create flag and export as its copy flag. Only a reassign onto a name that
	 * already has a file asks before overwriting; every other save runs at once.
	 */
	public final void saveProfile(String profile, boolean reassign, boolean export) {
		boolean duplicated = ProfileStore.profileExists(profile, getApplicationContext());
		if (isUserProfile(profile)) {
			String previousProfile = String.valueOf(getInputProfile());
			Callable callable = new ProfileSaveCallable(this, profile, reassign, duplicated, previousProfile, export);
			if (reassign && duplicated) {
				DialogHelper.confirm("Duplicated name profile. Overwrite?", callable, new ProfileOverwriteCancelListener(this), null, getApplicationContext());
			} else {
				try {
					callable.call();
				} catch (Exception e) {
					// saving failures are ignored
				}
			}
		}
	}

	/**
	 * Loads a profile into the editor. Held sticks are released first by clearing both press
	 * flags. A null or unknown name becomes NEW. NEW rebuilds the controls from the devices, each
	 * preset builds its own layout, and any other name is bound and then read from its file.
	 */
	public final void setInputProfile(String profile) {
		LayoutUtils.refreshDisplay();
		for (KeyMapperComponent component : (Collection<KeyMapperComponent>) componentsByName.values()) {
			if (component.isStick() && component.eventCount > 0) {
				component.eventCount = 0;
				updateComponentState(component, false, false, 5);
			}
		}
		if (profile == null) {
			profile = ProfileName.NEW.getName(this);
		}
		// indexOfItem gives -1 when the spinner lacks the name, and that name is then replaced by
		// NEW below.
		int position = LayoutUtils.indexOfItem(inputProfileSpinner, profile);
		if (position >= 0) {
			// The listener is detached while the selection changes, because onItemSelected would
			// otherwise call this method again.
			inputProfileSpinner.setOnItemSelectedListener(null);
			inputProfileSpinner.setSelection(position);
			inputProfileSpinner.setOnItemSelectedListener(this);
		} else {
			profile = ProfileName.NEW.getName(this);
		}
		if (profile.equals(ProfileName.NEW.getName(this))) {
			bindDevices();
		} else if (profile.equals(ProfileName.TOUCHMOUSE.getName(this))) {
			PresetLayoutBuilder.buildTouchMouse(this);
		} else if (profile.equals(ProfileName.TOUCHPAD.getName(this))) {
			PresetLayoutBuilder.buildTouchpad(this);
		} else if (profile.equals(ProfileName.GAMEPAD.getName(this))) {
			PresetLayoutBuilder.buildGamepad(this);
		} else if (profile.equals(ProfileName.KEYBOARD.getName(this))) {
			PresetLayoutBuilder.buildKeyboard(this);
		} else if (profile.equals(ProfileName.MOUSE.getName(this))) {
			PresetLayoutBuilder.buildMouse(this);
		} else {
			// A profile that fails to load is offered for deletion and NEW is applied. NEW loads
			// no file, so the recursion ends there.
			try {
				bindDevices();
				ProfileStore.loadProfile(profile, this);
			} catch (Exception e) {
				confirmDeleteProfile(R.string.setup_input_profile_delete_faulty_title);
				setInputProfile(ProfileName.NEW.getName(this));
			}
		}
		updateInteractView();
	}

	/**
	 * Chooses a profile for an app once setup is done, and a listed profile is posted as it is.
	 * Otherwise, when a default profile is listed, auto download looks for the app's profile and
	 * falls back to the default; without auto download the default is posted directly. When no
	 * default is listed, auto download falls back through postDefaultProfile. The default name is
	 * then unknown to the spinner, so setInputProfile turns it into NEW.
	 */
	public final void autoSelectProfile(String profile) {
		if (setupReady) {
			if (hasSpinnerItem(profile)) {
				postProfile(profile);
			} else if (hasSpinnerItem(ColorSettings.DEFAULT_PROFILE)) {
				if (autoDownload) {
					String profileToDownload = ProfileFileUtils.getForegroundProfileName(this);
					componentRegistry.downloadProfile(profileToDownload, ProfileFileUtils.getForegroundProfileVersion(this), true, this,
							new DefaultProfileDownloadCallback(this, profileToDownload));
				} else {
					postProfile(ColorSettings.DEFAULT_PROFILE);
				}
			} else if (autoDownload) {
				String profileToDownload = ProfileFileUtils.getForegroundProfileName(this);
				componentRegistry.downloadProfile(profileToDownload, ProfileFileUtils.getForegroundProfileVersion(this), true, this,
						new ProfileDownloadCallback(this, profileToDownload));
			} else {
				postDefaultProfile();
			}
		}
	}

	/**
	 * Both posts run setInputProfile on the main looper and then set needsReload, so callers on
	 * timer or download threads can use them.
	 */
	public final void postDefaultProfile() {
		new Handler(Looper.getMainLooper()).post(new DefaultProfileApplier(this));
	}

	public final void postProfile(String profile) {
		new Handler(Looper.getMainLooper()).post(new ProfileApplier(this, profile));
	}

	/**
	 * Flips between the selected profile and the default. Example: with profile a selected and a
	 * default listed, pendingProfile becomes a and the default is picked. On the next call the
	 * default is the selection, so pendingProfile becomes the default and a is picked again.
	 * Without a listed default, only a toast appears, and only when hints are on.
	 */
	public final void toggleDefaultProfile() {
		String profile = getInputProfile();
		if (profile != null && !profile.equals("")) {
			if (profile.equals(ColorSettings.DEFAULT_PROFILE)) {
				if (this.pendingProfile != null) {
					String previous = this.pendingProfile;
					this.pendingProfile = ColorSettings.DEFAULT_PROFILE;
					autoSelectProfile(previous);
				}
			} else if (hasSpinnerItem(ColorSettings.DEFAULT_PROFILE)) {
				this.pendingProfile = profile;
				autoSelectProfile(ColorSettings.DEFAULT_PROFILE);
			} else if (interactDisplay) {
				ToastUtils.show(R.string.setup_operation_auto_profile_no_default,
						getApplicationContext());
			}
		}
	}

	/**
	 * Hides the window and removes the overlay; stopOverlay also marks the profile unpublished.
	 */
	public final void minimize() {
		hideWindow();
		stopOverlay();
		if (interactDisplay) {
			ToastUtils.show(R.string.message_process_minimize, getApplicationContext());
		}
	}

	/**
	 * The service stops only through ShutdownListener, once the dialog is confirmed.
	 */
	public final void confirmShutdown() {
		ConfirmDialog.show(new ShutdownListener(this), getApplicationContext());
	}

	private void showAccessibilityDialog() {
		AccessibilityDialogs.show(new AccessibilityEnableListener(this), this);
	}

	/**
	 * Moves a visible panel far past the nearer side. When its centre is left of the screen centre
	 * it goes to -1000, otherwise to the screen width plus 1000. positionSetup treats such
	 * positions as hidden and shows the handle on that side. Example on a 1080 pixel screen: a 400
	 * pixel panel at x 0 has its centre at 200, below 540, so it goes left.
	 */
	public final void hideSetupAside() {
		DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(getApplicationContext());
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) setupContainer.getLayoutParams();
		if (isSetupVisible()) {
			int x = layoutParams.x;
			if (layoutParams.width / 2 + x < metrics.widthPixels / 2) {
				positionSetup(-1000, 0, false, false, false, null);
			} else {
				positionSetup(metrics.widthPixels + 1000, 0, false, false, false, null);
			}
		}
		updateInteractView();
	}

	/**
	 * Brings a hidden panel back on the side of its last position: x at or below 0 docks it left,
	 * and any other x aligns it to the right edge.
	 */
	public final void showSetupAside() {
		DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(getApplicationContext());
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) setupContainer.getLayoutParams();
		if (!isSetupVisible()) {
			if (layoutParams.x <= 0) {
				positionSetup(0, 0, true, false, false, null);
			} else {
				positionSetup(metrics.widthPixels - layoutParams.width, 0, true, false, false, null);
			}
		}
		updateInteractView();
	}

	/**
	 * stopSelf ends the service, and onDestroy then releases everything it holds.
	 */
	public final void shutdown() {
		stopSelf();
	}

	/**
	 * Rescans kernel devices. Nothing happens before setup or when the engine has no kernel
	 * manager.
	 */
	public final void refreshDevices() {
		if (engineBinding != null) {
			engineBinding.refreshDevices();
		}
	}

	public final void postRefresh() {
		new Handler(Looper.getMainLooper()).post(new RefreshRunnable(this));
	}

	/**
	 * Ends calibration by dropping the sample list; the view reset is posted to the main looper.
	 */
	public final void endTactileCalibration() {
		tactileSamples = null;
		calibrationListeners = null;
		new Handler(Looper.getMainLooper()).post(new TactileCalibrationEnd(this));
	}

	/**
	 * Stops the engine's devices when the service object is collected, ignoring any error.
	 */
	@Override
	protected final void finalize() {
		try {
			stopEngine();
		} catch (Exception e) {}
	}

	/**
	 * Finds the views that tagView marked with this device's id.
	 */
	public final List findDeviceViews(InputSource2 device) {
		return LayoutUtils.findViewsWithTagKey(setupRoot, R.string.tag_input_device_wrapper_id,
				device.getId());
	}

	/**
	 * Depends on setupRoot, so it works only after initViews has inflated the panel.
	 */
	public final View findView(int id) {
		return setupRoot.findViewById(id);
	}

	/**
	 * Scrolls the panel to the control's caption row and focuses its label, unless component
	 * scrolling is turned off in the settings.
	 */
	private void scrollToComponent(KeyMapperComponent component) {
		if (!disableScroll) {
			try {
				View view = component.captionButton;
				setupContent.scrollTo(0, ((View) view.getParent()).getTop());
				view.requestFocusFromTouch();
			} catch (Exception e) {
				// the label may not be attached yet
			}
		}
	}

	@Override
	public final String getAppName() {
		return "KeyMapper";
	}

	public final ProfileSpec getProfileSpec() {
		return profileSpec;
	}

	/**
	 * String.valueOf turns an empty selection into the text null, not a null reference.
	 */
	public final String getInputProfile() {
		return String.valueOf(inputProfileSpinner.getSelectedItem());
	}

	public final ComponentFactory getComponentFactory() {
		return componentFactory;
	}

	public final Map getComponentsById() {
		return componentsById;
	}

	public final ProfileStore getProfileStore() {
		return profileStore;
	}

	public final EngineController getMonitorService() {
		return monitorService;
	}

	public final OverlayController getOverlayService() {
		return overlayService;
	}

	public final LayoutInflater getInflater() {
		return inflater;
	}

	/**
	 * Looks the container up lazily, for callers that run before initViews has stored it.
	 */
	public final KeyMapperAbsoluteLayout getMainContainer() {
		if (mainContainer == null) {
			mainContainer = (KeyMapperAbsoluteLayout) findView(R.id.main_container);
		}
		return mainContainer;
	}

	public final View getSetupRoot() {
		return setupRoot;
	}

	@Override
	public final String getNotificationText() {
		return getString(R.string.general_notification_message);
	}

	@Override
	public final String getNotificationTitle() {
		return getString(R.string.general_notification);
	}

	/**
	 * Returns the first listed profile, presets included, whose stored package name equals
	 * packageName. It returns null when none matches or the spinner has no adapter yet.
	 */
	public final String findProfileForPackage(String packageName) {
		try {
			SpinnerAdapter adapter = inputProfileSpinner.getAdapter();
			for (int index = 0; index < adapter.getCount(); index++) {
				String profile = String.valueOf(adapter.getItem(index));
				if (packageName.equals(ProfileStore.getProfileName(profile))) {
					return profile;
				}
			}
		} catch (Exception e) {
			// no match
		}
		return null;
	}

	public final ViewGroup getStrategyContainer() {
		return strategyContainer;
	}

	public final List getTactileSamples() {
		return tactileSamples;
	}

	/**
	 * Builds the TOGGLE intent and handles it in place through onStartCommand, without going
	 * through the system. full defaults to true there, so the extra is added only when it is
	 * false.
	 */
	public final void toggle(boolean full, boolean shutdown) {
		Intent intent = new Intent(this, getClass()).putExtra("id", windowInstanceId).setAction("TOGGLE");
		if (!full) {
			intent.putExtra("full", false);
		}
		if (shutdown) {
			intent.putExtra("shutdown", true);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		handleIntent(intent);
	}

	/**
	 * Handles the launcher's intent and the notification's TOGGLE as a start command.
	 */
	public final void handleIntent(Intent intent) {
		// Flags and start id are 0 because no system start request is behind the call.
		onStartCommand(intent, 0, 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new binder for each bind, and each binder returns this service.
		return new ServiceBinder(this);
	}

	/**
	 * The names S callers use for members written above under other names.
	 */
	public final View createLabelView(int layoutId, CharSequence text, Integer textColor) {
		return inflateLabel(layoutId, text, textColor);
	}

	public final View findRootViewById(int id) {
		return findView(id);
	}

	public final String getSelectedProfile() {
		return getInputProfile();
	}

	public final void setComponentScale(KeyMapperComponent component, double widthPercent, double heightPercent) {
		scaleComponent(component, widthPercent, heightPercent);
	}

	public final void removeComponent(KeyMapperComponent component) {
		unregisterComponent(component);
	}

	public final void applyKeyState(KeyMapperComponent component, OperationMode mode) {
		setComponentMode(component, mode);
	}

	public final void updateButtonStates(KeyMapperComponent component, OperationMode mode) {
		applyComponentMode(component, mode);
	}

	public final void handleCommand(int id) {
		onActionOrViewPressed(id);
	}

	public final void sendDebugReport() {
		contactSupport();
	}

	public final void postButtonUpdate(KeyMapperComponent component, boolean visible) {
		postComponentVisibility(component, visible);
	}

	public final void handleDefaultProfile() {
		toggleDefaultProfile();
	}

	/**
	 * Starts tactile calibration; the size and scales go to the posted start runnable.
	 */
	public final void setCalibrationLayoutForTest(Point size, float scaleX, float scaleY) {
		startTactileCalibration(size, scaleX, scaleY);
	}

	/**
	 * Ends tactile calibration and brings the panel back.
	 */
	public final void showAndRefresh() {
		endTactileCalibration();
	}

	/**
	 * Empties only the calibration samples; registered controls stay.
	 */
	public final void clearComponents() {
		clearTactileSamples();
	}

	public final void refreshComponents(Collection components) {
		repositionComponents(components);
	}

	public final void updateInteractionHint() {
		updateInteractView();
	}

	public final void updateIconTint() {
		updateDiscoveryState();
	}

	public final void refreshInputDevices() {
		refreshDevices();
	}

	public final boolean checkProfileName(String profile) {
		return isUserProfile(profile);
	}

	/**
	 * Same test as checkProfileName: true for any non-empty name that is not a preset, whether or
	 * not a file exists for it.
	 */
	public final boolean isUnusedName(String profile) {
		return isUserProfile(profile);
	}

	public final void applyAutoProfile(String profile) {
		autoSelectProfile(profile);
	}

	public final void reapplyProfile(String profile) {
		postProfile(profile);
	}

	public final boolean isControllerActive() {
		return isProfilePublished();
	}

	public final void queueViewRemoval(View view) {
		addExtraView(view);
	}

	public final void startAutoInputTimer() {
		startPeriodicCheck();
	}

	public final void stopAutoInputTimer() {
		cancelPeriodicCheck();
	}

	/**
	 * The mappings are loaded afresh (key codes, axis names, flags), and the controls in use keep
	 * their modes: bindDevices alone would disable them all.
	 */
	public final void reloadMappings() {
		Map<KeyMapperComponent, OperationMode> inUse = new LinkedHashMap<KeyMapperComponent, OperationMode>();
		// A control counts as in use when it is available and not disabled. The LinkedHashMap
		// keeps the original order, so modes are applied again in that order.
		for (KeyMapperComponent component : componentsById.values()) {
			if (component.isAvailable() && !component.isDisabled()) {
				inUse.put(component, component.getMode());
			}
		}
		bindDevices();
		for (Map.Entry<KeyMapperComponent, OperationMode> entry : inUse.entrySet()) {
			// applyKeyState enables each control again and redraws its views for the saved mode.
			applyKeyState(entry.getKey(), entry.getValue());
		}
	}

	public final void applyMappings() {
		publishProfile();
	}

	public final void refreshDeviceList() {
		refreshProfileNames();
	}

	public final void showRestartDialog() {
		confirmShutdown();
	}

	/**
	 * A new virtual gamepad mode takes effect after a restart, so the restart is offered.
	 */
	public final void reloadVirtualGamepad() {
		showRestartDialog();
	}

	public final void updateComponent(KeyMapperComponent component, boolean userAction) {
		moveComponentGroup(component, userAction);
	}

	public static void applyComponentFlag(boolean visible, KeyMapperComponent component) {
		setLabelVisible(visible, component);
	}

	public static View setViewTags(View view, StrategyCode inputCode, InputSource2 device) {
		return tagView(view, inputCode, device);
	}

	public static void startSupportActivity(String sku, Context context) {
		openSupport(sku, context);
	}

	/**
	 * Adds the label rows made since the last flush to the strategy list and drops the views
	 * queued for removal, on the main looper.
	 */
	public final void flushPendingViews() {
		new Handler(Looper.getMainLooper()).post(new PendingViewsFlush(this));
	}

	public final boolean isAdvancedMode() {
		return advancedMode;
	}

	private boolean isPeriodicCheckRunning() {
		return periodicCheckTask != null && !periodicCheckTask.isCancelled();
	}

	/**
	 * With the box checked, this holds while the touch task is stopped; onWindowHidden stops that
	 * task and onWindowShown starts it again.
	 */
	public final boolean isAutoProfileActive() {
		return isAutoInputProfileSet() && !isComponentTouchRunning();
	}

	final boolean isAutoInputProfileSet() {
		return settings.getBoolean("auto_input_profile_set", false);
	}

	/**
	 * Exact, case-sensitive match against the spinner's items; a null profile gives false.
	 */
	private boolean hasSpinnerItem(String profile) {
		boolean found = false;
		if (profile != null) {
			SpinnerAdapter adapter = inputProfileSpinner.getAdapter();
			for (int index = 0; index < adapter.getCount(); index++) {
				if (profile.equals(String.valueOf(adapter.getItem(index)))) {
					return true;
				}
			}
			return found;
		}
		return found;
	}

	/**
	 * ProfileName.fromName returns null for a name that matches no preset, so any other non-empty
	 * name counts as a user profile.
	 */
	public final boolean isUserProfile(String profile) {
		return profile != null && !profile.isEmpty() && ProfileName.fromName(profile, this) == null;
	}

	/**
	 * The answer is cached in component.cachedAnalog on the first call. Devices added later are not
	 * seen until that field is cleared.
	 */
	public final boolean isMouseComponent(KeyMapperComponent component) {
		if (component.cachedAnalog == null) {
			Iterator iterator = new DeviceIterator(monitorService);
			InputSource2 device;
			// Scans the engine's devices for the first one that is a mouse and passes the
			// control's device filter.
			do {
				if (!iterator.hasNext()) {
					component.cachedAnalog = false;
					return false;
				}
				device = (InputSource2) iterator.next();
			} while (!device.isMouse() || !component.getDeviceFilter().matches(device));
			component.cachedAnalog = true;
			return true;
		}
		return component.cachedAnalog;
	}

	private boolean isComponentTouchRunning() {
		return componentTouchTask != null && !componentTouchTask.isCancelled();
	}

	public final boolean isProfilePublished() {
		return engineBinding != null && engineBinding.isProfilePublished();
	}

	final boolean isSetupVisible() {
		return setupContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Places the panel again, then posts the placement of all top-level controls and their
	 * children to the main looper.
	 */
	private void repositionAll() {
		repositionSetup();
		repositionComponents(componentsByName.values());
	}

	/**
	 * Stores the two check boxes the window handles itself; ColorSettings binds the others.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
			case R.id.setup_auto_input_profile_set:
				ColorSettings.putBoolean("auto_input_profile_set", isChecked, settings);
				break;
			case R.id.setup_ui_device_persistent_color:
				ColorSettings.putBoolean("ui_", isChecked, settings);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View view) {
		onActionOrViewPressed(view.getId());
	}

	/**
	 * Runs an action by view id, or by the numeric code that the overflow menu and onStartCommand
	 * use; each code shares its branch with the view that does the same thing. create starts true
	 * and is cleared only when saving a user profile, so the settings branch toggles settingsMode.
	 */
	public final void onActionOrViewPressed(int id) {
		boolean create = true;
		switch (id) {
			case 100:
			// Saving a user profile opens the name dialog on its own name as a rename. Any other
			// selection opens it on the foreground app's package as a new profile.
			case R.id.setup_input_profile_save:
				{
					String profile = String.valueOf(getInputProfile());
					if (isUserProfile(profile)) {
						create = false;
					}
					ProfileNameDialog.show(create ? ProfileFileUtils.getForegroundProfileName(getApplicationContext()) : profile,
							create, false, this);
					break;
				}
			case 101:
			case R.id.setup_input_profile_delete_2:
				confirmDeleteProfile(R.string.setup_input_profile_delete_title);
				break;
			// Searches the profile server for the foreground app; the callback only lists the
			// profiles again.
			case 102:
				componentRegistry.downloadProfile(ProfileFileUtils.getForegroundProfileName(this), ProfileFileUtils.getForegroundProfileVersion(this), false, this,
						new ProfileSearchCallback(this));
				break;
			// Shares the selected profile. Its file is copied into the share directory and
			// attached by file Uri to a mail that names the app the profile belongs to.
			case 103:
				{
					String profile = getInputProfile();
					String subject = "I share my Padwright Keymapper profile with you " + profile;
					String fileName = ProfileStore.profileFileName(profile);
					File directory = SystemUtils.getDirectory(ProfileSpec.shareDirectoryName, true);
					try {
						File file = new File(directory, fileName);
						try (InputStream input = getApplicationContext().openFileInput(fileName); OutputStream output = new FileOutputStream(file)) {
							StreamCopier.copy(input, output);
						}
						ArrayList attachments = new ArrayList<>();
						attachments.add(Uri.fromFile(file));
						MailUtils.sendWithAttachments(subject,
								new StringBuilder("This is a Padwright Keymapper Profile for "
								+ ProfileFileUtils.getApplicationLabel(ProfileStore.getProfileName(profile), this) + "("
								+ profile
								+ ").\n Cross device sharing is experimental so if it does not work please report.\n I need your feedback! "),
								attachments, this);
						hideWindow();
					} catch (IOException e) {
						// sharing is abandoned when the profile cannot be copied
					}
					break;
				}
			case 105:
			case R.id.setup_help_2:
				new HelpAction(this);
				WelcomeDialog.showTips(false, this);
				break;
			case 106:
				openSupport(null, this);
				break;
			case 107:
				new AboutAction(this);
				About.show(this);
				break;
			case 108:
				DialogGuard.show(new ShutdownAcceptListener(this), new ShutdownCancelListener(this), getApplicationContext());
				break;
			case 109:
			// create is still true here, so this flips settings mode.
			case R.id.setup_general_configuration:
				setSettingsMode(settingsMode ? false : create);
				break;
			case 110:
			case R.id.accept:
				applySelectedProfile();
				break;
			case 111:
				minimize();
				break;
			// 130 runs discovery with every source enabled; 132 below enables only the second,
			// local source.
			case 130:
				if (engineBinding != null) {
					engineBinding.discover(true, true, true, true, true, true, true);
				}
				break;
			case 131:
			case R.id.setup_input_profile_refresh_2:
				DeviceSetupDialog.show(this);
				break;
			case 132:
				if (engineBinding != null) {
					engineBinding.discover(false, true, false, false, false, false, false);
				}
				break;
			// Import and export each ask first, and the chosen action runs in the dialog's
			// listener.
			case R.id.setup_input_profile_import:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
					builder.setTitle(R.string.setup_input_profile_import_title)
							.setMessage(getResources()
							.getString(R.string.setup_input_profile_import_message));
					builder.setPositiveButton(R.string.general_accept, new ProfileImportListener(this));
					builder.setNegativeButton(R.string.general_cancel, new ProfileImportCancelListener(this));
					DialogHelper.show(builder.create(), true);
					break;
				}
			case R.id.setup_input_profile_export:
				{
					String.valueOf(getInputProfile());
					AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
					builder.setTitle(R.string.setup_input_profile_export_title)
							.setMessage(getResources()
							.getString(R.string.setup_input_profile_export_message));
					builder.setPositiveButton(R.string.general_accept, new ProfileExportListener(this));
					builder.setNegativeButton(R.string.general_cancel, new ProfileExportCancelListener(this));
					DialogHelper.show(builder.create(), true);
					break;
				}
			// Each color opens the picker from either its label or its swatch, starting at the
			// stored color.
			case R.id.setup_ui_edit_overlay_color_label:
			case R.id.setup_ui_edit_overlay_color:
				ColorPickerDialog.show(ColorSettings.getEditOverlayColor(getApplicationContext()),
						new OverlayColorListener(this), getApplicationContext());
				break;
			case R.id.setup_ui_edit_widget_color_label:
			case R.id.setup_ui_edit_widget_color:
				ColorPickerDialog.show(ColorSettings.getEditWidgetColor(getApplicationContext()),
						new WidgetColorListener(this), getApplicationContext());
				break;
			case R.id.setup_ui_multitouch_area_color_label:
			case R.id.setup_ui_multitouch_area_color:
				ColorPickerDialog.show(ColorSettings.getMultitouchAreaColor(getApplicationContext()),
						new MultitouchColorListener(this), getApplicationContext());
				break;
			case R.id.setup_ui_hybrid_pointer_color_label:
			case R.id.setup_ui_hybrid_pointer_color:
				ColorPickerDialog.show(ColorSettings.getHybridPointerColor(getApplicationContext()),
						new HybridPointerColorListener(this), getApplicationContext());
				break;
			case R.id.back:
				setSettingsMode(false);
				break;
			case R.id.overflow:
				showOverflowMenu();
				break;
			case R.id.contact_banner:
				DialogFlags.show(null, this);
				break;
			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Display values are cached, so the cache is cleared before repositioning and again before
		// the panel is placed a second time. The banner then returns to its start position.
		super.onConfigurationChanged(configuration);
		if (setupReady) {
			LayoutUtils.refreshDisplay();
			repositionAll();
			LayoutUtils.refreshDisplay();
			repositionSetup();
			positionAdAtBottom();
		}
	}

	@Override
	public void onCreate() {
		// Preferences and the inflater come first, because the engine connection below calls
		// initializeSetup. Both connections are invoked directly with null arguments, which builds
		// the engine and overlay in this process without a bind. initializeSetup returns early
		// here because the views do not exist yet.
		super.onCreate();
		settings = ColorSettings.getPreferences(this);
		settings.registerOnSharedPreferenceChangeListener(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		engineConnection.onServiceConnected(null, null);
		overlayConnection.onServiceConnected(null, null);
		// Screen on and off broadcasts go to the power receiver.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		powerReceiver = new KeyMapperPowerReceiver(this);
		registerReceiver(powerReceiver, filter);
		FeedbackManager.init(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		// running is cleared first, so a pending banner timer stops rescheduling. The ad, menu,
		// engine devices and both timer tasks then stop, and receivers and bindings are released.
		// The engine shuts down through the connection's disconnect. Finally the shutdown time is
		// stored and the cached foreground package is dropped.
		running = false;
		OverlayRegistry.clear();
		settings.unregisterOnSharedPreferenceChangeListener(this);
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		dismissMenu();
		stopEngine();
		cancelPeriodicCheck();
		cancelComponentTouchTask();
		unregisterReceiver(powerReceiver);
		if (serviceBound) {
			if (engineConnection != null) {
				getApplicationContext().unbindService(engineConnection);
			}
			serviceBound = false;
		}
		if (overlayService != null) {
			overlayService.release();
		}
		if (overlayBound) {
			if (overlayConnection != null) {
				getApplicationContext().unbindService(overlayConnection);
			}
			overlayBound = false;
		}
		if (engineBinding != null) {
			engineBinding.destroy();
		}
		engineConnection.onServiceDisconnected(null);
		IconCache.clear(getApplicationContext());
		FeedbackManager.release(getApplicationContext());
		ColorSettings.onServiceStop(getApplicationContext());
		ColorSettings.putString("shutdown_timestamp", String.valueOf(System.currentTimeMillis()), settings);
		ProfileFileUtils.cachedForegroundProfile = null;
		super.onDestroy();
	}

	public final void onWindowHidden() {
		// Called when the window goes away. Ticks stop, and the auto profile timer starts when its
		// box is checked, which makes isAutoProfileActive true. The banner pauses, and the hint
		// and the menu close.
		cancelComponentTouchTask();
		if (autoInputProfileSet.isChecked()) {
			startPeriodicCheck();
		}
		foreground = false;
		if (adView != null) {
			adView.pause();
		}
		hideInteractView();
		dismissMenu();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		String item = (String) parent.getItemAtPosition(position);
		switch (parent.getId()) {
			case R.id.input_profile:
				// A click on the profile already clicked does nothing; selectedProfile remembers
				// the last clicked one.
				if (!item.equals(selectedProfile)) {
					selectedProfile = item;
					setInputProfile(item);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// The orientation spinner stores its position, and the profile spinner loads the chosen
		// profile.
		switch (parent.getId()) {
			case R.id.setup_device_natural_orientation:
				ColorSettings.putInt("setup_device_natural_orientation", position, settings);
				break;
			case R.id.input_profile:
				setInputProfile(String.valueOf(item));
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true to keep a key from the rest of the system, and keeps nothing before setup.
	 * Power, Start and Home are kept without any action. Back leaves settings mode when that is
	 * on. Otherwise, a key down with scan code 0 from a device with a negative id, or one with
	 * scan code 158, asks whether to finish. Back is kept in every case, and every other key
	 * passes.
	 */
	@Override
	public final boolean onKeyEvent(KeyEvent event) {
		boolean claimed = true;
		if (!setupReady) {
			claimed = false;
		} else {
			int keyCode = event.getKeyCode();
			if (keyCode != KeyEvent.KEYCODE_POWER) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (settingsMode) {
						setSettingsMode(false);
					} else {
						boolean virtualDevice = event.getDeviceId() < 0;
						if (event.getAction() == KeyEvent.ACTION_DOWN
								&& (event.getScanCode() == 0 && virtualDevice || event.getScanCode() == 158)) {
							ConfirmFlag.show(new FinishAcceptListener(this), new FinishCancelListener(this), getApplicationContext());
						}
					}
				} else if (keyCode != KeyEvent.KEYCODE_BUTTON_START) {
					if (keyCode != KeyEvent.KEYCODE_HOME) {
						claimed = false;
					}
				}
			}
		}
		return claimed;
	}

	public final void tick() {
		// Runs on the touch task's timer thread every poll interval. It skips while setup is not
		// done or a control is held, runs the jam countdown, and posts a redraw of a snapshot of
		// all controls. Every 200th tick it also refreshes the debug dump in the crash reporter.
		// Any exception ends the tick without a report.
		try {
			if (!setupReady || touchedComponents.size() > 0) {
				return;
			}
			// A copy, so map changes made during the jam scan or before the posted redraw runs do
			// not affect either.
			Collection components = new ArrayList<>(componentsById.values());
			if (jamCounter > 0) {
				// The scan runs only when the countdown reaches 1. Example: set to 10, the counter
				// drops by one on each of nine ticks, and the scan runs on the tenth.
				if (jamCounter == 1) {
					// Look for a component whose input is stuck active
					Iterator iterator = components.iterator();
					boolean jammed;
					while (true) {
						if (!iterator.hasNext()) {
							jammed = false;
							break;
						}
						KeyMapperComponent component = (KeyMapperComponent) iterator.next();
						// Only masters that are not passive and not corner placed are checked.
						if (component == null || !component.isMaster() || component.isPassive() || component.isCornerPlaced()) {
							continue;
						}
						// An untouched control that was marked jammed is cleared, and its button
						// is redrawn as released on the main looper.
						if (component.getInput() == null || !component.getInput().isTouched()) {
							if (component.isJammed()) {
								component.setJammed(false);
								new Handler(Looper.getMainLooper()).post(new JamClearedRunnable(this, component));
							}
							continue;
						}
						// A touched master restarts the countdown and stops the scan, so masters
						// after it keep their state until the next scan. With DebugConfig enabled,
						// the wait is 80 ticks and a toast names the control.
						jamCounter = 10;
						if (DebugConfig.enabled) {
							ToastUtils.showText("PKM jammed by " + component.getName() + " " + component.getInput(), getApplicationContext());
							jamCounter = 80;
						}
						if (!component.isJammed()) {
							component.setJammed(true);
							new Handler(Looper.getMainLooper()).post(new JamDetectedRunnable(this, component));
						}
						jammed = true;
						break;
					}
					// When no master is touched, the recovery toast shows and the countdown ends.
					if (!jammed) {
						ToastUtils.show(R.string.input_jam_recovered, getApplicationContext());
						jamCounter = 0;
					}
				} else {
					jamCounter--;
				}
			}
			new Handler(Looper.getMainLooper()).post(new ComponentTickRunnable(this, components));
			tickCount++;
			// Only every 200th tick goes on to the dump.
			if (tickCount % 200 != 0) {
				return;
			}
		} catch (ConcurrentModificationException e) {
			return;
		} catch (Exception e) {
			return;
		}
		// Every 200 ticks a debug dump is attached to the crash reporter
		StringBuilder builder = null;
		try {
			builder = new StringBuilder();
			appendDebugInfo(builder);
			ACRA.getErrorReporter().putCustomData("dump", builder.toString());
		} catch (Exception e) {
			if (builder != null) {
				try {
					ACRA.init(getApplication());
				} catch (Exception initError) {
					// reporter unavailable
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		// An empty profile selection loads NEW.
		switch (parent.getId()) {
			case R.id.input_profile:
				setInputProfile((String) null);
				break;
			default:
				break;
		}
	}

	/**
	 * Scales the pinched control by the span ratio. The new width in pixels is the span ratio
	 * times the start width, cut to int. That width times 100, divided by the base width from
	 * layer, gives a whole percent used for both axes. Example: a 100 dp base at density 2 is 200
	 * px; a pinch from 300 to 450 px span with a 200 px start width gives 300 px, so 150 percent.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (scaledComponent != null) {
			float scale = (int) (detector.getCurrentSpan() / scaleStartSpan * scaleStartValue) * 100
					/ LayoutUtils.dpToPx(scaledComponent.layer, getApplicationContext());
			scaleComponent(scaledComponent, scale, scale);
		}
		return true;
	}

	/**
	 * Returns false unless scaledComponent is set, so onScale runs only for a pinch that began
	 * over a scalable control.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		boolean started;
		if (scaledComponent != null) {
			scaleStartSpan = detector.getCurrentSpan();
			scaleStartValue = scaledComponent.getWidthPx();
			started = true;
		} else {
			started = false;
		}
		return started;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {}

	/**
	 * Completes setup once both the engine and the views exist. Whichever arrives second runs it,
	 * and setupReady limits it to one run. It selects NEW, creates and binds the engine binding,
	 * and loads the profile for the foreground app or the stored active one. It then places the
	 * panel, starts ticking, and checks usage access and the engine before scheduling the banner.
	 * A SecurityException along the way opens the accessibility prompt.
	 */
	public final void initializeSetup() {
		try {
			if (monitorService != null && !setupReady && viewsInitialized) {
				if (!serviceBound) {
					if (monitorService == null) {
						return;
					}
				}
				setupReady = true;
				running = true;
				mapper.initViews();
				// engineBinding is still null here, so this NEW pass only resets the spinner and
				// held sticks; the bindings are made just below.
				setInputProfile(ProfileName.NEW.getName(this));
				engineBinding = new EngineBinding(this, monitorService);
				engineBinding.initialize();
				engineBinding.bindComponents(this);
				engineBinding.bindStrategies(this);
				engineBinding.bindDevices(this);
				if (autoInputProfileSet.isChecked()) {
					// findProfileForPackage may return null, which setInputProfile turns into NEW.
					setInputProfile(findProfileForPackage(ProfileFileUtils.getForegroundProfileName(this)));
				} else {
					setInputProfile(settings.getString("key_profile_active", null));
				}
				positionSetup(0, 0, false, false, false, null);
				updateInteractView();
				startComponentTouchTask();
				// Banners come back every 30 minutes from here on.
				periodMinutes = 30;
				if (!ProfileFileUtils.hasUsageAccess(false)) {
					AccessibilityDialogs.show(new UsageAccessListener(this), getApplicationContext());
				} else if (monitorService != null && !monitorService.isRunning()) {
					DialogHelper.showEngineUnavailable(getApplicationContext());
				} else {
					if (SystemUtils.firstRun) {
						ColorSettings.onFirstRun();
						SystemUtils.firstRun = false;
					}
					scheduleAutoSwitch();
				}
				if (monitorService != null) {
					monitorService.onSetupReady();
				}
				if (ColorSettings.isStartMinimize(settings)) {
					minimize();
				}
			}
		} catch (SecurityException e) {
			showAccessibilityDialog();
		}
	}

	/**
	 * Keeps the cached fields in step with the preferences; keys not listed here are read where
	 * they are used. A change to the last profile update time lists the profiles again.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		try {
			if (key.equals("setup_autohide_action_bar")) {
				setHiddenSetupContent(ColorSettings.isAutohideActionBar(preferences));
			} else if (key.equals("setup_advanced_mode")) {
				advancedMode = ColorSettings.getBoolean("setup_advanced_mode", false, preferences);
			} else if (key.equals("setup_interact_display")) {
				interactDisplay = ColorSettings.getBoolean("setup_interact_display", true, preferences);
			} else if (key.equals("setup__profile_download_auto")) {
				autoDownload = ColorSettings.getBoolean("setup__profile_download_auto", true, preferences);
			} else if (key.equals("setup_touch_haptic_feedback")) {
				hapticFeedback = ColorSettings.getBoolean("setup_touch_haptic_feedback", false, preferences);
				vibrationEnabled = hapticFeedback;
			} else if (key.equals("setup_hide_non_touch_widgets")) {
				hideNonTouch = ColorSettings.isHideNonTouchWidgets(preferences);
			} else if (key.equals("setup_calculate_decorations")) {
				calculateDecorations = ColorSettings.isCalculateDecorations(preferences);
			} else if (key.equals("setup_ui_transparency_enabled")) {
				uiTransparencyEnabled = ColorSettings.getBoolean("setup_ui_transparency_enabled", true, preferences);
				translucentMode = uiTransparencyEnabled;
				applyTransparency();
			} else if (key.equals("setup_partial_off_screen_controls")) {
				partialOffScreen = ColorSettings.isPartialOffScreenControls(preferences);
			} else if (key.equals("setup_usb_device_unknown_debug") && usbCapturerButton != null) {
				usbCapturerButton.setEnabled(ColorSettings.isUsbUnknownDebug(preferences));
			} else if (key.equals("setup_disable_component_scroll")) {
				disableScroll = ColorSettings.isDisableComponentScroll(preferences);
			} else if (key.equals("setup_combined_orientation_aware")) {
				combinedOrientationAware = ColorSettings.getContextBoolean("setup_combined_orientation_aware", false, getApplicationContext());
			} else if (key.equals("setup__profile_last_update")) {
				refreshProfileNames();
			}
		} catch (Exception e) {
			// views may not be ready yet
		}
	}

	public final void onWindowShown() {
		// Called when the window appears. The banner resumes, the panel is placed, the auto
		// profile timer stops and ticks start. A pending reload removes the overlay and stops the
		// engine's devices, so no mapping runs during editing. With auto download, the foreground
		// app's profile is looked up and the list refreshed.
		initAdViews();
		foreground = true;
		if (adView != null) {
			adView.resume();
		}
		repositionSetup();
		cancelPeriodicCheck();
		startComponentTouchTask();
		if (needsReload) {
			stopOverlay();
			setEngineActive(false);
		}
		if (autoDownload && setupReady) {
			componentRegistry.downloadProfile(ProfileFileUtils.getForegroundProfileName(this), ProfileFileUtils.getForegroundProfileVersion(this), true, this, new ShowDownloadCallback(this));
		}
		updateInteractView();
		updateAdVisibility();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without usage access, unless ProfileSpec.unrestricted is set, only the access prompt
		// appears and 0 is returned. Otherwise the parent handles the start and the action is
		// dispatched: TOGGLE shows or hides the window, and the other actions map to menu codes.
		// Any exception shows a start error dialog whose button shuts the service down.
		int result = 0;
		try {
			if (!ProfileFileUtils.hasUsageAccess(false) && !ProfileSpec.unrestricted) {
				showAccessibilityDialog();
			} else {
				try {
					result = super.onStartCommand(intent, flags, startId);
				} catch (IllegalStateException e) {
					throw e;
				}
				if (intent != null) {
					String action = intent.getAction();
					int id = intent.getIntExtra("id", windowInstanceId);
					if ("TOGGLE".equals(action) || "com.torrolix.and.keymapper.TOGGLE".equals(action)) {
						boolean full = intent.getBooleanExtra("full", true);
						// A full toggle either shows the window, or hides it and publishes the
						// profile.
						if (full) {
							if (!isWindowShown()) {
								showWindow();
								onWindowShown();
							} else {
								onWindowHidden();
								hideWindow();
								publishProfile();
							}
						} else {
							// A partial toggle acts only while the window exists and is hidden. A
							// published profile loses its overlay and its published mark while the
							// engine is set active; an unpublished profile is published.
							if (windowView != null && !isWindowShown()) {
								boolean profilePublished = isProfilePublished();
								if (profilePublished) {
									stopOverlay();
									setEngineActive(true);
								} else {
									publishProfile();
									if (interactDisplay) {
										ToastUtils.show(R.string.message_process_profile_activate,
												getApplicationContext());
									}
								}
							}
						}
						if (intent.getBooleanExtra("shutdown", false)) {
							confirmShutdown();
						}
					} else if ("HARDWARE_DISCOVERY".equals(action)) {
						onActionOrViewPressed(130);
					} else if ("HARDWARE_DISCOVERY_LOCAL".equals(action)) {
						onActionOrViewPressed(132);
					} else if ("MINIMIZE".equals(action)) {
						onActionOrViewPressed(111);
					} else if ("APPLY".equals(action)) {
						onActionOrViewPressed(110);
					}
				}
			}
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
			builder.setIcon(R.drawable.logo);
			builder.setTitle(R.string.app_name);
			builder.setMessage("There has been an issue starting. Please retry if it continues to fail please report to contact@padwright.example")
					.setNegativeButton("OK", new StartErrorListener(this));
			DialogHelper.showBuilder(builder, true);
		}
		return result;
	}

	/**
	 * Routes panel touches by view id, and during calibration records each touch and passes it on.
	 * Controls, secondary buttons and both resize handles each have their own branch: a down shows
	 * the press, a move after 300 ms drags, and an up releases and may open the control's
	 * settings. Panel chrome, the banner and empty space are handled last. downTime is the time
	 * since the finger went down, in milliseconds.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean handled;
		if (!setupReady) {
			handled = false;
		} else if (tactileSamples != null && event != null && event.getDevice() != null) {
			tactileSamples.add(new TouchSample(event));
			getMainContainer().addMarker("t" + tactileSamples.size(), (int) event.getX(), (int) event.getY());
			updateInteractView();
			handled = false;
		} else if (touchBlocked) {
			handled = true;
		} else {
			int id = view.getId();
			KeyMapperComponent component = (KeyMapperComponent) componentsById.get(id);
			long downTime = event.getEventTime() - event.getDownTime();
			if (component != null) {
				component.getMode();
				// Every touched main button feeds the detector; onScaleBegin starts a pinch only
				// while scaledComponent is set.
				scaleDetector.onTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Moves in the first 300 ms do not drag, which leaves short taps for the
					// settings dialog.
					if (downTime > 300L) {
						Point point = LayoutUtils.getTouchPosition(event,
								(AbsoluteLayout.LayoutParams) component.getButton().getLayoutParams(), partialOffScreen, getApplicationContext());
						postComponentPosition(component, LayoutUtils.toLayoutPosition(point, setupRoot, getApplicationContext()));
						// With more than five profiles, and the banner visible and not pinned, the
						// banner follows the dragged control.
						if (profileCount > 5 && !hideAd && adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
							moveAdContainer(point.x + adContainer.getWidth() / 2, point.y + component.getHeightPx() / 2);
						}
						// A drag hides the panel, and endTouch brings it back beside the control.
						if (isSetupVisible()) {
							hideSetupAside();
							dragReposition = true;
						}
						updateComponentState(component, true, false, 2);
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (scaledComponent == null && component.isScalable()) {
						scaledComponent = component;
					}
					updateComponentState(component, true, false, 2);
					component.getButton().bringToFront();
					startTouch(component);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					updateComponentState(component, false, false, 2);
					// A release after more than 150 ms also commits the final position; quicker
					// releases count as taps.
					if (downTime > 150L) {
						postComponentPosition(component, LayoutUtils.toLayoutPosition(LayoutUtils.getTouchPosition(event,
								(AbsoluteLayout.LayoutParams) component.getButton().getLayoutParams(), partialOffScreen, getApplicationContext()),
								setupRoot, getApplicationContext()));
					}
					maybeShowHint(component, downTime);
					if (scaledComponent == component) {
						scaledComponent = null;
					}
					endTouch(component, component.getButton());
				}
				handled = true;
			} else if (id != R.id.input_profile
					&& id != R.id.overflow && id != R.id.accept) {
				KeyMapperComponent secondary = (KeyMapperComponent) secondaryComponents.get(id);
				if (secondary != null) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (downTime > 300L) {
							AbsoluteLayout.LayoutParams primaryParams = (AbsoluteLayout.LayoutParams) secondary.getButton()
									.getLayoutParams();
							AbsoluteLayout.LayoutParams secondaryParams = (AbsoluteLayout.LayoutParams) secondary.getSecondaryButton()
									.getLayoutParams();
							int primaryWidth = primaryParams.width;
							int primaryHeight = primaryParams.height;
							int primaryCenterX = primaryParams.x + primaryWidth / 2;
							int primaryCenterY = primaryParams.y + primaryHeight / 2;
							int secondaryWidth = secondaryParams.width;
							int secondaryHeight = secondaryParams.height;
							Point point = LayoutUtils.centerOn((int) event.getRawX(),
									(int) event.getRawY(), secondaryWidth, secondaryHeight, getApplicationContext());
							// The secondary button moves only when its centre would lie farther
							// from the primary's centre than the sum of their half widths.
							// Example: a 100 px primary and a 60 px secondary need more than 80 px
							// between centres. The position is stored as an offset from the
							// primary's position.
							if (Math.sqrt(Math.pow(primaryCenterX - point.x, 2.0) + Math.pow(primaryCenterY - point.y, 2.0))
									> primaryWidth / 2 + secondaryWidth / 2) {
								Point layoutPoint = LayoutUtils.toLayoutPosition(new Point(point.x, point.y), setupRoot,
										getApplicationContext());
								int posX = secondary.posX;
								int posY = secondary.posY;
								secondary.setOffsetX(layoutPoint.x - posX);
								secondary.setOffsetY(layoutPoint.y - posY);
								if (secondary != null) {
									moveComponentGroup(secondary, true);
								}
							}
							updateComponentState(secondary, true, false, 2);
						}
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						secondary.getButton().showPressed();
						updateComponentState(secondary, true, false, 2);
						secondary.getSecondaryButton().showPressed();
						showSetupForComponent(secondary, secondary.getSecondaryButton(), true, false);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						secondary.getButton().showReleased();
						updateComponentState(secondary, false, false, 2);
						maybeShowHint(secondary, downTime);
					}
					handled = true;
				} else {
					KeyMapperComponent bottomRightOwner = (KeyMapperComponent) bottomRightComponents.get(id);
					if (bottomRightOwner != null) {
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							if (downTime > 300L) {
								AbsoluteLayout.LayoutParams bottomRightParams = (AbsoluteLayout.LayoutParams) bottomRightOwner.getBottomRightHandle()
										.getLayoutParams();
								AbsoluteLayout.LayoutParams topLeftParams = (AbsoluteLayout.LayoutParams) bottomRightOwner.getTopLeftHandle()
										.getLayoutParams();
								int topLeftWidth = topLeftParams.width;
								int topLeftHeight = topLeftParams.height;
								int handleWidth = bottomRightParams.width;
								int handleHeight = bottomRightParams.height;
								Point point = LayoutUtils.centerOn((int) event.getRawX(),
										(int) event.getRawY(), handleWidth, handleHeight, getApplicationContext());
								Point layoutPoint = LayoutUtils.toLayoutPosition(new Point(point.x, point.y), setupRoot,
										getApplicationContext());
								// The bottom-right corner stays at least the top-left handle's
								// size to the right of and below the top-left corner. Example:
								// left at 100 with a 96 px handle keeps right at 196 or more.
								bottomRightOwner.getBounds().right = Math.max(layoutPoint.x, topLeftWidth + bottomRightOwner.getBounds().left);
								bottomRightOwner.getBounds().bottom = Math.max(layoutPoint.y, topLeftHeight + bottomRightOwner.getBounds().top);
								postComponentVisibility(bottomRightOwner, true);
							}
							updateComponentState(bottomRightOwner, true, false, 2);
						} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							showSetupForComponent(bottomRightOwner, bottomRightOwner.getBottomRightHandle(), false, false);
							updateComponentState(bottomRightOwner, true, false, 2);
							startTouch(bottomRightOwner);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							updateComponentState(bottomRightOwner, false, false, 2);
							endTouch(bottomRightOwner, bottomRightOwner.getBottomRightHandle());
							maybeShowHint(bottomRightOwner, downTime);
						}
						handled = true;
					} else {
						KeyMapperComponent topLeftOwner = (KeyMapperComponent) topLeftComponents.get(id);
						if (topLeftOwner != null) {
							if (event.getAction() == MotionEvent.ACTION_MOVE) {
								if (downTime > 300L) {
									AbsoluteLayout.LayoutParams topLeftParams = (AbsoluteLayout.LayoutParams) topLeftOwner.getTopLeftHandle()
											.getLayoutParams();
									AbsoluteLayout.LayoutParams bottomRightParams = (AbsoluteLayout.LayoutParams) topLeftOwner.getBottomRightHandle()
											.getLayoutParams();
									int bottomRightWidth = bottomRightParams.width;
									int bottomRightHeight = bottomRightParams.height;
									int handleWidth = topLeftParams.width;
									int handleHeight = topLeftParams.height;
									Point point = LayoutUtils.centerOn((int) event.getRawX(),
											(int) event.getRawY(), handleWidth, handleHeight, getApplicationContext());
									Point layoutPoint = LayoutUtils.toLayoutPosition(new Point(point.x, point.y), setupRoot,
											getApplicationContext());
									// The top-left corner stays at least the bottom-right handle's
									// size to the left of and above the bottom-right corner.
									topLeftOwner.getBounds().left = Math.min(layoutPoint.x, topLeftOwner.getBounds().right - bottomRightWidth);
									topLeftOwner.getBounds().top = Math.min(layoutPoint.y, topLeftOwner.getBounds().bottom - bottomRightHeight);
									postComponentVisibility(topLeftOwner, true);
								}
								updateComponentState(topLeftOwner, true, false, 2);
							} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
								showSetupForComponent(topLeftOwner, topLeftOwner.getTopLeftHandle(), false, false);
								updateComponentState(topLeftOwner, true, false, 2);
								startTouch(topLeftOwner);
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								updateComponentState(topLeftOwner, false, false, 2);
								endTouch(topLeftOwner, topLeftOwner.getTopLeftHandle());
								maybeShowHint(topLeftOwner, downTime);
							}
							handled = true;
						} else {
							// The header consumes touches. A finger down on the handle shows the
							// panel, and a finger down on empty space toggles it. Dragging on the
							// banner moves the banner.
							if (id != R.id.adview_drag
									&& id != R.id.adview_container
									&& id != R.id.adview) {
								if (id == R.id.setup_header) {
									return true;
								}
								if (id == setupHandle.getId()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										showSetupAside();
									}
									return true;
								}
								if (id == setupRoot.getId() || id == getMainContainer().getId()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										if (isSetupVisible()) {
											hideSetupAside();
										} else {
											showSetupAside();
										}
									}
									return true;
								}
							} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
								moveAdContainer((int) event.getRawX(), (int) event.getRawY());
								return true;
							}
							handled = false;
						}
					}
				}
			} else {
				// Dragging the profile controls moves the setup panel
				if (event.getAction() == MotionEvent.ACTION_MOVE && downTime > 300L) {
					// The header follows the finger, centred horizontally. The event is not
					// consumed, so taps still reach the view.
					positionSetup((int) event.getRawX() - setupHeader.getWidth() / 2, (int) event.getRawY(), true, true, false, null);
				}
				handled = false;
			}
		}
		return handled;
	}

	/**
	 * A tap lasting more than 15 ms and less than 150 ms opens the settings of the control, or of
	 * its master, unless a control dialog is already showing.
	 */
	private void maybeShowHint(KeyMapperComponent component, long downTime) {
		if (downTime > 15L && downTime < 150L && !KeyMapperComponentDialog.showing) {
			new KeyMapperComponentDialog().showDialog(component.hasMaster() ? component.getMaster() : component, false, this);
		}
	}

	/**
	 * Only the first finger scrolls the panel to its control, so adding more fingers does not make
	 * the list jump.
	 */
	private void startTouch(KeyMapperComponent component) {
		touchedComponents.add(component);
		if (touchedComponents.size() == 1) {
			scrollToComponent(component);
		}
		updateInteractView();
	}

	/**
	 * When the last finger lifts after a drag that hid the panel, the panel comes back on the side
	 * away from the control.
	 */
	private void endTouch(KeyMapperComponent component, DecoratedButton button) {
		touchedComponents.remove(component);
		if (touchedComponents.size() == 0 && dragReposition) {
			dragReposition = false;
			showSetupForComponent(component, button, true, true);
		}
		updateInteractView();
	}

	/**
	 * Hands the current profile to the engine. Before setup there is no binding, and nothing
	 * happens.
	 */
	public final void publishProfile() {
		if (engineBinding != null) {
			engineBinding.publish(this);
		}
	}

	/**
	 * Tags a view with the strategy code and device id it belongs to; findDeviceViews matches on
	 * the device id tag.
	 */
	public static View tagView(View view, StrategyCode inputCode, InputSource2 device) {
		if (inputCode != null) {
			view.setTag(R.string.tag_input_mapper_strategy_code, inputCode.getCode());
		}
		if (device != null) {
			view.setTag(R.string.tag_input_device_wrapper_id, device.getId());
		}
		return view;
	}

	/**
	 * Stops the pulse and drops the animation, so the next show creates a new one.
	 */
	private void hideInteractView() {
		if (interactView != null && interactView.getVisibility() == View.VISIBLE) {
			interactView.clearAnimation();
			interactAnimation = null;
			interactView.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the control's entries from every map, but only when its name still maps to this same
	 * object. Removing a control that was replaced under the same name therefore leaves the new
	 * one indexed. The control is told it was unregistered in either case.
	 */
	public final synchronized void unregisterComponent(KeyMapperComponent component) {
		if (component.equals((KeyMapperComponent) componentsByName.get(component.getName()))) {
			componentsByName.remove(component.getName());
			if (component.getButton() != null) {
				componentsById.remove(Integer.valueOf(component.getButton().getId()));
			}
			if (component.getSecondaryButton() != null) {
				secondaryComponents.remove(Integer.valueOf(component.getSecondaryButton().getId()));
			}
			if (component.getBottomRightHandle() != null) {
				bottomRightComponents.remove(Integer.valueOf(component.getBottomRightHandle().getId()));
			}
			if (component.getTopLeftHandle() != null) {
				topLeftComponents.remove(Integer.valueOf(component.getTopLeftHandle().getId()));
			}
		}
		component.onUnregistered(this);
	}

	public final void addExtraView(View view) {
		if (view != null) {
			extraViews.add(view);
		}
	}

	/**
	 * Schedules a one-shot timer that brings the banner back, when the service runs, the next
	 * banner time has passed and the user is not a supporter. The interval is periodMinutes, or
	 * three quarters of it with five profiles or fewer. At 30 minutes that is 1,800,000 ms or
	 * 1,350,000 ms. Scheduling failures are ignored.
	 */
	public final synchronized void scheduleAutoSwitch() {
		if (shouldAutoSwitch()) {
			periodMinutes = Math.max(5, periodMinutes);
			int interval = profileCount > 5 ? periodMinutes * 60 * 1000 : (int) (periodMinutes * 60 * 1000 * 0.75);
			try {
				Timer timer = new Timer();
				timer.schedule(new AdTimerTask(this, timer), interval);
			} catch (Exception e) {}
		}
	}

	/**
	 * Checked both when the timer is scheduled and when it fires.
	 */
	final boolean shouldAutoSwitch() {
		return running && System.currentTimeMillis() >= SystemUtils.getNextAdTime()
				&& !ColorSettings.isSupporter(getApplicationContext());
	}

	/**
	 * Paints the banner area red and moves the banner back to its start position.
	 */
	final void showAdError() {
		if (adContainer != null) {
			adContainer.setBackgroundColor(getResources().getColor(R.color.red));
			new Handler(Looper.getMainLooper()).post(new AdErrorRunnable(this));
		}
	}

	/**
	 * Places the banner so the point falls on its drag view, clamped inside the main container.
	 * Example: a 40 px drag view, a 300 px ad and x 500 give 500 - 20 - 300 = 180. y puts the
	 * banner's middle on the point. Without an ad or contact view, only y changes.
	 */
	private void moveAdContainer(int x, int y) {
		if (adContainer != null) {
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) adContainer.getLayoutParams();
			if (adView != null) {
				layoutParams.x = Math.max(0,
						Math.min(x - adDragView.getWidth() / 2 - adView.getWidth(), getMainContainer().getWidth() - adContainer.getWidth()));
			} else if (contactBanner != null) {
				layoutParams.x = Math.max(0,
						Math.min(x - adDragView.getWidth() / 2 - contactBanner.getWidth(), getMainContainer().getWidth() - adContainer.getWidth()));
			}
			layoutParams.y = Math.max(0, Math.min(y - adContainer.getHeight() / 2, getMainContainer().getHeight() - adContainer.getHeight()));
			adContainer.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Puts the banner at the left edge with its middle 75 dp from the top, kept within the
	 * container.
	 */
	final void positionAdAtBottom() {
		moveAdContainer(0, LayoutUtils.dpToPx(75, getApplicationContext()));
	}

	/**
	 * Rebuilds the mappings in this order: clear, controls, strategies, devices. It then places
	 * the panel and controls again, and is synchronized with component registration.
	 */
	public final synchronized void bindDevices() {
		if (engineBinding != null) {
			engineBinding.clearBindings(this);
			engineBinding.bindComponents(this);
			engineBinding.bindStrategies(this);
			engineBinding.bindDevices(this);
			repositionAll();
		}
	}

	/**
	 * NEW is stored as no active profile, so a restart does not reload it.
	 */
	public final void saveActiveProfile(String profile) {
		ColorSettings.putString("key_profile_active",
				ProfileName.NEW.getName(this).equals(profile) ? null : profile, settings);
	}

	/**
	 * Sets a control's look and which of its views show for a mode. For buttons the style is
	 * chosen in this order: joystick, mouse, function, key or mute, hybrid pointer, then plain.
	 * For sticks each child is shown or hidden by the mode, so a stick needs all eleven children
	 * here. Controls that are neither return unchanged.
	 */
	public final void applyComponentMode(KeyMapperComponent component, OperationMode mode) {
		boolean disabled = OperationMode.DISABLED.equals(mode);
		boolean mute = OperationMode.MUTE.equals(mode);
		boolean handlesVisible;
		DecoratedButton lastButton;
		if (component.isButton()) {
			boolean secondaryButton = OperationMode.isSwipeTouch(mode) || OperationMode.isSlideTouch(mode);
			boolean secondaryPointer = OperationMode.isVirtualPointerTouch(mode);
			boolean opaque = mode.touchBased;
			boolean hybridPointer = OperationMode.isVirtualPointerTouch(mode);
			boolean mouse = mode.isWheelButton();
			boolean mouseButton = mode.isMouseButton();
			boolean function = OperationMode.isFunction(mode);
			boolean key = mode.isKeyButton();
			boolean joystickButton = mode.isJoystickButton();
			boolean joystick = mode.isAnalogButton();
			if (!joystickButton && !joystick) {
				if (!mouseButton && !mouse) {
					if (function) {
						component.getButton().setStyle(Decoration.FUNCTION);
					} else if (!key && !mute) {
						if (hybridPointer) {
							component.getButton().setStyle(Decoration.HYBRID_POINTER);
						} else {
							component.getButton().setStyle(Decoration.PLAIN);
						}
					} else {
						component.getButton().setStyle(Decoration.KEY);
					}
				} else {
					component.getButton().setStyle(Decoration.MOUSE);
				}
			} else {
				component.getButton().setStyle(Decoration.JOYSTICK);
			}
			component.getButton().postInvalidate();
			boolean visible;
			// When non-touch controls are hidden, only enabled controls in touch kinds of mode
			// stay visible. Otherwise an enabled control shows unless it is disabled, and one with
			// resize handles also hides in key, joystick, mouse and hybrid pointer modes.
			if (hideNonTouch) {
				if (component.isEnabled() && !key && !joystick && !joystickButton && !mouseButton && !mouse && !hybridPointer && !mute && !disabled) {
					visible = true;
				} else {
					visible = false;
				}
			} else if (component.isEnabled() && (!component.hasResizeHandles() || !key && !joystick && !joystickButton && !mouseButton && !mouse && !hybridPointer) && !disabled) {
				visible = true;
			} else {
				visible = false;
			}
			LayoutUtils.setVisible(component.getButton(), visible);
			LayoutUtils.setVisible(component.getSecondaryButton(), visible && (secondaryButton || secondaryPointer));
			// Touch-based modes draw fully opaque; the others draw at 75 of 255.
			if (opaque) {
				component.getButton().setAlpha(255);
			} else {
				component.getButton().setAlpha(75);
			}
			// Resize handles show for an enabled, not disabled control that has them. lastButton
			// is the bottom-right handle, and its visibility is set after the if-else.
			if (component.isEnabled() && component.hasResizeHandles() && !disabled) {
				handlesVisible = true;
			} else {
				handlesVisible = false;
			}
			LayoutUtils.setVisible(component.getTopLeftHandle(), handlesVisible);
			lastButton = component.getBottomRightHandle();
		} else {
			if (!component.isStick()) {
				return;
			}
			boolean diagonals = OperationMode.isSplitEight(mode);
			boolean directions = OperationMode.isSplitTouch(mode);
			boolean directionSecondaries = mode == OperationMode.STICK_TOUCH_SPLIT_FOUR_TWO || OperationMode.isSwipeStick(mode);
			boolean touch = mode.touchBased;
			boolean center = OperationMode.isPointerCentering(mode);
			boolean range = OperationMode.isPointer(mode) || OperationMode.isAbsolute(mode);
			boolean rangeSecondaries = OperationMode.isTouchPad(mode);
			boolean stickHybridPointer = mode == OperationMode.STICK_HYBRID_POINTER;
			// Stick views are opaque when a touch surface is shown, and drawn at 125 of 255
			// otherwise.
			boolean opaque = directionSecondaries || directions || touch || range || rangeSecondaries;
			boolean stickKey = mode == OperationMode.STICK_KEY;
			boolean stickJoystick = mode.isJoystickStick();
			boolean stickJoystickButton = mode.isDpadStick() && mode != OperationMode.STICK_KEY;
			boolean stickMouseButton = mode == OperationMode.STICK_WHEEL;
			boolean stickMouse = mode == OperationMode.STICK_MOUSE;
			boolean visible = hideNonTouch ? component.isEnabled() && !mute && !disabled && !stickKey && !stickMouse && !stickMouseButton && !stickJoystick && !stickJoystickButton && !stickHybridPointer && touch
					: component.isEnabled() && (!component.hasResizeHandles() || !disabled && !stickKey && !stickMouse && !stickMouseButton && !stickJoystick && !stickJoystickButton)
					&& (touch || stickJoystick || stickJoystickButton || stickKey || stickMouse || stickMouseButton || stickHybridPointer);
			if (stickKey) {
				component.getButton().setStyle(Decoration.KEY);
			} else if (!stickJoystick && !stickJoystickButton) {
				if (!stickMouse && !stickMouseButton) {
					if (stickHybridPointer) {
						component.getButton().setStyle(Decoration.HYBRID_POINTER);
					} else {
						component.getButton().setStyle(Decoration.COMBI);
					}
				} else {
					component.getButton().setStyle(Decoration.MOUSE);
				}
			} else {
				component.getButton().setStyle(Decoration.JOYSTICK);
			}
			component.getButton().postInvalidate();
			LayoutUtils.setVisible(component.getButton(), visible);
			if (opaque) {
				component.getButton().setAlpha(255);
			} else {
				component.getButton().setAlpha(125);
			}
			boolean stickHandlesVisible;
			if (component.isEnabled() && component.hasResizeHandles() && !disabled) {
				stickHandlesVisible = true;
			} else {
				stickHandlesVisible = false;
			}
			LayoutUtils.setVisible(component.getTopLeftHandle(), stickHandlesVisible);
			LayoutUtils.setVisible(component.getBottomRightHandle(), stickHandlesVisible);
			// Split touch shows the four directions and split eight the diagonals; the four-two
			// split and swipe modes also show the directions' secondaries. The range ends show for
			// pointer, absolute and touchpad modes, and the centre for centring pointer modes.
			LayoutUtils.setVisible(component.getUp().getButton(), directions);
			LayoutUtils.setVisible(component.getDown().getButton(), directions);
			LayoutUtils.setVisible(component.getLeft().getButton(), directions);
			LayoutUtils.setVisible(component.getRight().getButton(), directions);
			LayoutUtils.setVisible(component.getUpLeft().getButton(), diagonals);
			LayoutUtils.setVisible(component.getDownLeft().getButton(), diagonals);
			LayoutUtils.setVisible(component.getUpRight().getButton(), diagonals);
			LayoutUtils.setVisible(component.getDownRight().getButton(), diagonals);
			LayoutUtils.setVisible(component.getUp().getSecondaryButton(), directionSecondaries);
			LayoutUtils.setVisible(component.getDown().getSecondaryButton(), directionSecondaries);
			LayoutUtils.setVisible(component.getLeft().getSecondaryButton(), directionSecondaries);
			LayoutUtils.setVisible(component.getRight().getSecondaryButton(), directionSecondaries);
			LayoutUtils.setVisible(component.getRangeMin().getButton(), range || rangeSecondaries);
			LayoutUtils.setVisible(component.getRangeCenter().getButton(), center);
			lastButton = component.getRangeMax().getButton();
			if (!range && !rangeSecondaries) {
				handlesVisible = false;
			} else {
				handlesVisible = true;
			}
		}
		LayoutUtils.setVisible(lastButton, handlesVisible);
	}

	/**
	 * Applies a mode to a control and its views. DISABLED_HIDE becomes DISABLED, with the control
	 * disabled and its label hidden. A disabled control given any other mode is enabled again;
	 * given DISABLED it stays disabled and its label hides. The mode is then stored, the label
	 * text updated, the views redrawn and the change committed.
	 */
	public final void setComponentMode(KeyMapperComponent component, OperationMode mode) {
		boolean labelVisible = true;
		boolean hide;
		if (mode == OperationMode.DISABLED_HIDE) {
			mode = OperationMode.DISABLED;
			component.setEnabled(false);
			hide = true;
		} else {
			hide = false;
		}
		getMainContainer().deselectComponent(component.isMaster() ? component : component.getMaster());
		if (!component.isEnabled()) {
			if (!OperationMode.DISABLED.equals(mode)) {
				component.setEnabled(true);
			} else {
				labelVisible = false;
			}
		} else if (hide) {
			labelVisible = false;
		}
		setLabelVisible(labelVisible, component);
		component.setMode(mode);
		component.updateLabel((Context) this);
		applyComponentMode(component, mode);
		component.commit();
		updateInteractView();
	}

	/**
	 * Moves the control and shows or hides it on the main looper; null is ignored.
	 */
	public final void postComponentVisibility(KeyMapperComponent component, boolean visible) {
		if (component != null) {
			new Handler(Looper.getMainLooper()).post(new ComponentVisibilityRunnable(this, component, visible));
		}
	}

	private void postComponentPosition(KeyMapperComponent component, Point point) {
		if (component != null) {
			new Handler(Looper.getMainLooper()).post(new ComponentPositionRunnable(this, component, point));
		}
	}

	/**
	 * Places the control and each of its children at their stored positions. userAction passes
	 * through; when it is false, moveComponent also keeps stick range children in order.
	 */
	public final void moveComponentGroup(KeyMapperComponent component, boolean userAction) {
		moveComponent(component, new Point(component.posX, component.posY), userAction, false);
		if (component.getRangeMax() != null) {
			KeyMapperComponent child = component.getRangeMax();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getRangeMin() != null) {
			KeyMapperComponent child = component.getRangeMin();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getRangeCenter() != null) {
			KeyMapperComponent child = component.getRangeCenter();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getUp() != null) {
			KeyMapperComponent child = component.getUp();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getDown() != null) {
			KeyMapperComponent child = component.getDown();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getLeft() != null) {
			KeyMapperComponent child = component.getLeft();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getRight() != null) {
			KeyMapperComponent child = component.getRight();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getUpLeft() != null) {
			KeyMapperComponent child = component.getUpLeft();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getUpRight() != null) {
			KeyMapperComponent child = component.getUpRight();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getDownLeft() != null) {
			KeyMapperComponent child = component.getDownLeft();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
		if (component.getDownRight() != null) {
			KeyMapperComponent child = component.getDownRight();
			moveComponent(child, new Point(child.posX, child.posY), userAction, false);
		}
	}

	/**
	 * Stores a layout position and moves the views there. posX and posY are set first, so they
	 * hold even when the button has no layout params yet. Each view's screen position comes from
	 * toScreenPosition with that view's own size. A hidden resize handle has its bounds corner
	 * recentred on the position, while a visible one keeps the corner the user dragged. Example:
	 * position 500,300 and a 96 px handle give left 452 and top 252.
	 */
	private void placeComponent(KeyMapperComponent component, int x, int y, boolean resetOffset) {
		try {
			component.posX = x;
			component.posY = y;
			ImageButton button = component.getButton();
			button.refreshDrawableState();
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) button.getLayoutParams();
			if (layoutParams != null) {
				Point point = LayoutUtils.toScreenPosition(component.posX, component.posY, layoutParams.width, layoutParams.height,
						calculateDecorations, setupRoot, getApplicationContext());
				layoutParams.x = point.x;
				layoutParams.y = point.y;
				component.getButton().setLayoutParams(layoutParams);
				if (component.getSecondaryButton() != null) {
					// resetOffset sets the secondary's offset from the control's maxOpacity and
					// minOpacity fields before the secondary is placed.
					if (resetOffset) {
						component.setOffsetX(component.maxOpacity);
						component.setOffsetY(component.minOpacity);
					}
					AbsoluteLayout.LayoutParams secondaryParams = (AbsoluteLayout.LayoutParams) component.getSecondaryButton().getLayoutParams();
					Point secondaryPoint = LayoutUtils.toScreenPosition(component.posX + component.getOffsetX(), component.posY + component.getOffsetY(),
							secondaryParams.width, secondaryParams.height, calculateDecorations, setupRoot, getApplicationContext());
					secondaryParams.x = secondaryPoint.x;
					secondaryParams.y = secondaryPoint.y;
					component.getSecondaryButton().setLayoutParams(secondaryParams);
				}
				if (component.getTopLeftHandle() != null) {
					AbsoluteLayout.LayoutParams handleParams = (AbsoluteLayout.LayoutParams) component.getTopLeftHandle().getLayoutParams();
					if (component.getTopLeftHandle().getVisibility() == View.GONE) {
						component.getBounds().left = component.posX - handleParams.width / 2;
						component.getBounds().top = component.posY - handleParams.height / 2;
					}
					Point handlePoint = LayoutUtils.toScreenPosition(component.getBounds().left, component.getBounds().top, handleParams.width,
							handleParams.height, calculateDecorations, setupRoot, getApplicationContext());
					handleParams.x = handlePoint.x;
					handleParams.y = handlePoint.y;
					component.getTopLeftHandle().setLayoutParams(handleParams);
				}
				if (component.getBottomRightHandle() != null) {
					AbsoluteLayout.LayoutParams handleParams = (AbsoluteLayout.LayoutParams) component.getBottomRightHandle().getLayoutParams();
					if (component.getBottomRightHandle().getVisibility() == View.GONE) {
						component.getBounds().right = component.posX + handleParams.width / 2;
						component.getBounds().bottom = component.posY + handleParams.height / 2;
					}
					Point handlePoint = LayoutUtils.toScreenPosition(component.getBounds().right, component.getBounds().bottom, handleParams.width,
							handleParams.height, calculateDecorations, setupRoot, getApplicationContext());
					handleParams.x = handlePoint.x;
					handleParams.y = handlePoint.y;
					component.getBottomRightHandle().setLayoutParams(handleParams);
				}
			}
		} catch (Exception e) {
			// components without layout are left in place
		}
	}

	/**
	 * Moves a control. When the move is not the user's, each stick is checked for this control
	 * among its range children. The minimum stays at least a limit's size left of and above the
	 * centre, or of the maximum when the centre is hidden. The maximum mirrors this, and the
	 * centre stays between the two ends. A hidden centre also recentres at the midpoint of the
	 * ends: 100,100 and 300,300 give 200,200. The control is then placed, and a stick lays out its
	 * hidden children around itself.
	 */
	public final synchronized void moveComponent(KeyMapperComponent component, Point point, boolean userAction, boolean recenter) {
		if (!userAction) {
			// Range handles of sticks are kept ordered around their center
			for (KeyMapperComponent stick : (Collection<KeyMapperComponent>) componentsById.values()) {
				if (stick.isStick()) {
					KeyMapperComponent rangeMin = stick.getRangeMin();
					KeyMapperComponent rangeCenter = stick.getRangeCenter();
					KeyMapperComponent rangeMax = stick.getRangeMax();
					boolean recenterStick = recenter;
					if (component.equals(rangeMin)) {
						KeyMapperComponent limit;
						if (rangeCenter.getButton().getVisibility() != View.VISIBLE) {
							recenterStick = true;
							limit = rangeMax;
						} else {
							limit = rangeCenter;
						}
						point.x = Math.min(point.x, limit.posX - limit.getWidthPx());
						point.y = Math.min(point.y, limit.posY - limit.getHeightPx());
					} else if (component.equals(rangeMax)) {
						KeyMapperComponent limit;
						if (rangeCenter.getButton().getVisibility() != View.VISIBLE) {
							recenterStick = true;
							limit = rangeMin;
						} else {
							limit = rangeCenter;
						}
						point.x = Math.max(point.x, limit.posX + limit.getWidthPx());
						int y = point.y;
						int limitY = limit.posY;
						point.y = Math.max(y, limit.getHeightPx() + limitY);
					} else if (component.equals(rangeCenter)) {
						point.x = Math.max(point.x, rangeMin.posX + rangeMin.getWidthPx());
						point.y = Math.max(point.y, rangeMin.posY + rangeMin.getHeightPx());
						point.x = Math.min(point.x, rangeMax.posX - rangeMax.getWidthPx());
						point.y = Math.min(point.y, rangeMax.posY - rangeMax.getHeightPx());
					}
					if (recenterStick) {
						placeComponent(rangeCenter, (rangeMin.posX + rangeMax.posX) / 2, (rangeMin.posY + rangeMax.posY) / 2, false);
					}
				}
			}
		}
		// A hidden secondary button has its offset reset as it is placed.
		placeComponent(component, point.x, point.y, component.getSecondaryButton() != null && component.getSecondaryButton().getVisibility() == View.GONE);
		if (component.isStick()) {
			// While a range end is hidden, both ends are put at the stick's size from it, and a
			// hidden centre goes on the stick itself.
			if (component.getRangeMin().getButton().getVisibility() == View.GONE || component.getRangeMax().getButton().getVisibility() == View.GONE) {
				placeComponent(component.getRangeMin(), component.posX - component.getRangeMin().layer, component.posY - component.getRangeMin().column, false);
				placeComponent(component.getRangeMax(), component.posX + component.getRangeMax().layer, component.posY + component.getRangeMax().column, false);
				if (component.getRangeCenter().getButton().getVisibility() == View.GONE) {
					placeComponent(component.getRangeCenter(), component.posX, component.posY, false);
				}
			}
			// Directions are laid out around the stick only while they are hidden, so visible ones
			// keep their own positions.
			if (component.getUp().getButton().getVisibility() == View.GONE) {
				placeComponent(component.getUp(), component.posX, component.posY - component.getUp().column, true);
				placeComponent(component.getDown(), component.posX, component.posY + component.getDown().column, true);
				placeComponent(component.getLeft(), component.posX - component.getLeft().layer, component.posY, true);
				placeComponent(component.getRight(), component.posX + component.getRight().layer, component.posY, true);
				placeComponent(component.getUpLeft(), component.posX - component.getUpLeft().layer, component.posY - component.getUpLeft().column, true);
				placeComponent(component.getUpRight(), component.posX + component.getUpRight().layer, component.posY - component.getUpRight().column, true);
				placeComponent(component.getDownLeft(), component.posX - component.getDownLeft().layer, component.posY + component.getDownLeft().column, true);
				placeComponent(component.getDownRight(), component.posX + component.getDownRight().layer, component.posY + component.getDownRight().column, true);
			}
		}
	}

	/**
	 * Posts the moves to the main looper; an empty collection posts nothing.
	 */
	public final synchronized void repositionComponents(Collection components) {
		if (components.size() != 0) {
			new Handler(Looper.getMainLooper()).post(new ComponentsRepositionRunnable(this, components));
		}
	}

	/**
	 * Resizes a scalable control by a percent of its base size, clamped to 50 to 500 percent.
	 * Example: 150 percent of a 60 dp base gives 90 dp, which is then converted to pixels.
	 */
	public final void scaleComponent(KeyMapperComponent component, double widthPercent, double heightPercent) {
		if (component != null && component.isScalable()) {
			float widthScale = (float) Math.min(Math.max(widthPercent / 100.0, 0.5), 5.0);
			float heightScale = (float) Math.min(Math.max(heightPercent / 100.0, 0.5), 5.0);
			int width = LayoutUtils.dpToPx((int) (widthScale * component.layer), getApplicationContext());
			component.setSize(width, LayoutUtils.dpToPx((int) (heightScale * component.column), getApplicationContext()));
			// The view stays square: sticks, the only scalable components, are made with no
			// column, so the height above is 0.
			resizeComponent(component, width, width);
		}
	}

	public static void setLabelVisible(boolean visible, KeyMapperComponent component) {
		LayoutUtils.setVisible(component.captionButton, visible);
	}

	/**
	 * Sets the button's size. When partially off-screen controls are allowed, the button's centre
	 * goes through centerOn with a 48 by 48 box and back to layout coordinates, and moveComponent
	 * places the control there.
	 */
	public final void resizeComponent(KeyMapperComponent component, int width, int height) {
		ImageButton button = component.getButton();
		if (button != null) {
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) button.getLayoutParams();
			if (layoutParams != null) {
				layoutParams.width = width;
				layoutParams.height = height;
				button.setLayoutParams(layoutParams);
				if (partialOffScreen) {
					Point point = LayoutUtils.toScreenPosition(component.posX, component.posY, width, height, calculateDecorations, setupRoot,
							getApplicationContext());
					moveComponent(component, LayoutUtils.toLayoutPosition(LayoutUtils.centerOn(point.x + width / 2,
							point.y + height / 2, 48, 48, getApplicationContext()), setupRoot, getApplicationContext()), false,
							false);
				}
				button.invalidate();
				button.refreshDrawableState();
			}
		}
	}

	/**
	 * Places the panel where it already is, so positionSetup reapplies width, snapping and
	 * visibility.
	 */
	private void repositionSetup() {
		if (setupContainer != null) {
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) setupContainer.getLayoutParams();
			positionSetup(layoutParams.x, layoutParams.y, false, false, false, null);
		}
	}

	/**
	 * Places the panel and decides whether it shows. Its width is the base width clamped to 33 to
	 * 85 percent of the screen, or the full screen in settings mode; on a 1080 px screen that
	 * range is 356 to 918. A position from a quarter width off the left edge to a quarter width
	 * past the right shows the panel, snapped to an edge when within a fifth of its width. Any
	 * other position hides it and shows the handle. A component passed in may also be highlighted
	 * and scrolled to.
	 */
	private void positionSetup(int x, int y, boolean bringToFront, boolean always, boolean scroll, KeyMapperComponent component) {
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) setupContainer.getLayoutParams();
		int width = layoutParams.width;
		layoutParams.x = x;
		layoutParams.y = y;
		DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(getApplicationContext());
		if (!settingsMode) {
			if (metrics.widthPixels * 0.85 < setupContainerWidth) {
				layoutParams.width = (int) (metrics.widthPixels * 0.85);
			} else if (metrics.widthPixels * 0.33 > setupContainerWidth) {
				layoutParams.width = (int) (metrics.widthPixels * 0.33);
			} else {
				layoutParams.width = setupContainerWidth;
			}
		} else {
			layoutParams.width = metrics.widthPixels * 1;
		}
		int margin = layoutParams.width / 4;
		// The right bound uses the width from before this call. Example: a 400 px panel on a 1080
		// px screen has margin 100, so x from -100 to 780 shows it, while hideSetupAside's -1000
		// hides it.
		if (x >= 0 - margin && x <= margin + (metrics.widthPixels - width)) {
			setupHandle.setVisibility(View.GONE);
			setupContainer.setVisibility(View.VISIBLE);
			setupContainer.bringToFront();
			if (x < layoutParams.width / 5) {
				layoutParams.x = 0;
				layoutParams.y = 0;
			} else if (x > metrics.widthPixels - width - width / 5) {
				layoutParams.x = metrics.widthPixels - width;
				layoutParams.y = 0;
			}
		} else {
			setupContainer.setVisibility(View.GONE);
			setupHandle.setVisibility(View.VISIBLE);
			AbsoluteLayout.LayoutParams handleParams = (AbsoluteLayout.LayoutParams) setupHandle.getLayoutParams();
			if (x < 0) {
				handleParams.x = 0;
			} else {
				handleParams.x = metrics.widthPixels - handleParams.width;
			}
			handleParams.y = 0;
			setupHandle.setLayoutParams(handleParams);
		}
		setupContainer.setLayoutParams(layoutParams);
		// An explicit selection highlights a master that is not passive, not a mouse control and
		// not corner placed. Otherwise a control qualifies after more than four events, and only
		// when it is not already highlighted. The panel scrolls to it only when nothing was
		// highlighted and it was not the last focused control. Nothing is highlighted while a jam
		// countdown runs or scrolling is off.
		if (component != null && !settingsMode && component.isSelectable()) {
			if (always) {
				if (scroll) {
					scrollToComponent(component);
				}
				if (!disableScroll && jamCounter == 0 && !component.isPassive() && component.isMaster() && !isMouseComponent(component) && !component.isCornerPlaced()) {
					highlightedComponent = component;
				}
			} else if (!disableScroll && jamCounter == 0 && !component.isPassive() && component.eventCount > 4 && !isMouseComponent(component) && !component.isCornerPlaced() && !component.equals(highlightedComponent)) {
				if (scroll && highlightedComponent == null && !component.equals(lastFocusedComponent)) {
					scrollToComponent(component);
				}
				highlightedComponent = component;
			}
		}
		if (bringToFront) {
			setupContainer.bringToFront();
		}
	}

	/**
	 * Puts a control at the screen centre, or 90 percent across and down when it is corner placed.
	 * The move counts as the user's, so range ordering is skipped.
	 */
	public final void centerComponent(KeyMapperComponent component) {
		DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(getApplicationContext());
		moveComponent(component, LayoutUtils.toLayoutPosition(component.isCornerPlaced()
				? new Point(metrics.widthPixels - metrics.widthPixels / 10,
				metrics.heightPixels - metrics.heightPixels / 10)
				: new Point(metrics.widthPixels / 2, metrics.heightPixels / 2), setupRoot, getApplicationContext()), true,
				false);
	}

	/**
	 * Moves the panel out of a control's way. With fixedOnly, used after a drag, a control not
	 * under the panel docks the panel on its current side, and one under it sends the panel to the
	 * side opposite the control. Without fixedOnly, a visible panel moves only for touch-based
	 * modes it covers, and a hidden one comes back for non-touch modes when always is set. The
	 * final placement scrolls to the control.
	 */
	public final void showSetupForComponent(KeyMapperComponent component, ImageButton button, boolean always, boolean fixedOnly) {
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) setupContainer.getLayoutParams();
		int x = layoutParams.x;
		int y = layoutParams.y;
		if (component != null) {
			OperationMode mode = component.getMode();
			if (mode != null) {
				if (fixedOnly) {
					AbsoluteLayout.LayoutParams buttonParams = (AbsoluteLayout.LayoutParams) button.getLayoutParams();
					Rect buttonRect = new Rect();
					button.getGlobalVisibleRect(buttonRect);
					Rect containerRect = new Rect();
					setupContainer.getGlobalVisibleRect(containerRect);
					if (!buttonRect.intersect(containerRect)) {
						if (layoutParams.x <= 0) {
							positionSetup(0, 0, true, always, true, component);
							return;
						}
						positionSetup(LayoutUtils.getDisplayMetrics(getApplicationContext()).widthPixels - layoutParams.width,
								0, true, always, true, component);
						return;
					}
					DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(getApplicationContext());
					// A control in the right half sends the panel to the left edge; any other
					// control sends it to the right edge.
					x = buttonParams.x > metrics.widthPixels / 2 ? 0
							: LayoutUtils.getDisplayMetrics(getApplicationContext()).widthPixels
							- layoutParams.width;
					y = 0;
				} else if (isSetupVisible()) {
					if (mode.touchBased) {
						AbsoluteLayout.LayoutParams buttonParams = (AbsoluteLayout.LayoutParams) button.getLayoutParams();
						Rect buttonRect = new Rect();
						button.getGlobalVisibleRect(buttonRect);
						Rect containerRect = new Rect();
						setupContainer.getGlobalVisibleRect(containerRect);
						if (buttonRect.intersect(containerRect)) {
							DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(getApplicationContext());
							x = buttonParams.x > metrics.widthPixels / 2 ? 0
									: LayoutUtils.getDisplayMetrics(getApplicationContext()).widthPixels
									- layoutParams.width;
							y = 0;
						}
					}
				} else if (!mode.touchBased && always) {
					x = layoutParams.x <= 0 ? 0
							: LayoutUtils.getDisplayMetrics(getApplicationContext()).widthPixels
							- layoutParams.width;
					y = 0;
				}
			}
		}
		positionSetup(x, y, false, always, true, component);
	}

	/**
	 * Switches between the general settings and the component editor. It swaps which blocks and
	 * buttons show, recolours the header and docks the panel at the left. A call that would not
	 * change the mode does nothing.
	 */
	private void setSettingsMode(boolean enabled) {
		if (enabled) {
			if (!settingsMode) {
				settingsMode = true;
				// settingsMode is set before the header is recoloured, because
				// applyHeaderTransparency reads it.
				applyHeaderTransparency();
				componentBlock.setVisibility(View.GONE);
				acceptButton.setVisibility(View.GONE);
				inputProfileSpinner.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
				setupSettingsLabel.setVisibility(View.VISIBLE);
				generalBlock.setVisibility(View.VISIBLE);
				generalConfigButton.setColorFilter(getResources().getColor(R.color.ics_blue));
				View header = findView(R.id.setup_operation_header);
				if (header != null) {
					header.requestFocusFromTouch();
				}
				positionSetup(0, 0, true, false, false, null);
				setupContentInnerA.setVisibility(View.GONE);
			}
		} else if (settingsMode) {
			settingsMode = false;
			generalConfigButton.setColorFilter(null);
			generalBlock.setVisibility(View.GONE);
			setupSettingsLabel.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			componentBlock.setVisibility(View.VISIBLE);
			inputProfileSpinner.setVisibility(View.VISIBLE);
			acceptButton.setVisibility(View.VISIBLE);
			if (!hiddenSetupContent) {
				setupContentInnerA.setVisibility(View.VISIBLE);
			}
			applyHeaderTransparency();
			positionSetup(0, 0, true, false, false, null);
		}
	}

	/**
	 * Stores the overlay color. With transparency on, the color becomes the main container's
	 * background and the swatch is painted; otherwise the opaque background stays.
	 */
	final void setEditOverlayColor(int color) {
		ColorSettings.putInt("setup_ui_edit_overlay_color", color, settings);
		if (uiTransparencyEnabled) {
			getMainContainer().setBackgroundColor(color);
			editOverlayColorView.setBackgroundColor(color);
			editOverlayColorView.setText(" ");
		} else {
			getMainContainer().setBackgroundColor(getResources()
					.getColor(R.color.setup_main_background_noalpha));
		}
	}

	final void setEditWidgetColor(int color) {
		ColorSettings.putInt("setup_ui_edit_widget_color", color, settings);
		// Also kept in ProfileSpec.editWidgetColor, a static shared by the editor.
		ProfileSpec.editWidgetColor = color;
		editWidgetColorView.setBackgroundColor(color);
		editWidgetColorView.setText(" ");
	}

	final void setHybridPointerColor(int color) {
		ColorSettings.putInt("setup_ui_hybrid_pointer_color", color, settings);
		// The swatch is painted from the stored value read back, and the overlay's secondary color
		// is set.
		hybridPointerColorView.setBackgroundColor(ColorSettings.getHybridPointerColor(getApplicationContext()));
		hybridPointerColorView.setText(" ");
		OverlayController.setSecondaryColor(color);
	}

	final void setMultitouchAreaColor(int color) {
		ColorSettings.putInt("setup_ui_multitouch_area_color", color, settings);
		multitouchAreaColorView.setBackgroundColor(color);
		multitouchAreaColorView.setText(" ");
		// The overlay's primary color follows the multitouch area color.
		OverlayController.setPrimaryColor(color);
	}

	public static void reserved() {}

	/**
	 * Sets up the banner once, unless ads were removed. A cached view is reused, or a new one
	 * inflated, sized 360 by 50 dp at y 100, detached from any old parent, added to the main
	 * container and wired. On failure the error shows and the container is dropped, so a later
	 * call tries again. Every call then posts the visibility update and moves the banner to its
	 * start.
	 */
	final void initAdViews() {
		if (adContainer == null) {
			try {
				if (ColorSettings.isAdFree(getApplicationContext())) {
					return;
				}
				adContainer = ViewCache.takeView();
				if (adContainer == null) {
					adContainer = inflater.inflate(R.layout.widget_float2, null);
				}
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(LayoutUtils.dpToPx(360,
						getApplicationContext()), LayoutUtils.dpToPx(50, getApplicationContext()), 0,
						100);
				params.width = LayoutUtils.dpToPx(360, getApplicationContext());
				params.height = LayoutUtils.dpToPx(50, getApplicationContext());
				adContainer.setLayoutParams(params);
				adContainer.setBackgroundColor(getResources().getColor(R.color.black));
				if (adContainer.getParent() != null) {
					((ViewGroup) adContainer.getParent()).removeView(adContainer);
				}
				getMainContainer().addView(adContainer, params);
				adDragView = adContainer.findViewById(R.id.adview_drag);
				adDragView.setOnTouchListener(this);
				contactBanner = adContainer.findViewById(R.id.contact_banner);
				contactBanner.setOnClickListener(this);
				adView = (AdView) adContainer.findViewById(R.id.adview);
				if (adView != null) {
					adView.setOnTouchListener(this);
					adView.setAdListener(new BannerAdListener(this));
				}
			} catch (Exception e) {
				showAdError();
				adContainer = null;
			}
		}
		new Handler(Looper.getMainLooper()).post(new AdLayoutRunnable(this));
		positionAdAtBottom();
	}

	/**
	 * When hidden, the upper content disappears on the first scroll. When shown, the content is
	 * visible and scrolling has no listener.
	 */
	private void setHiddenSetupContent(boolean hidden) {
		hiddenSetupContent = hidden;
		if (hidden) {
			setupContent.setOnTouchListener(new ScrollBlockListener(this));
		} else {
			setupContent.setOnTouchListener(null);
			setupContentInnerA.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a hint while the panel is hidden. The first matching state picks the text: a held
	 * control, a highlighted control, calibration, discovery, no controls, a jam, or the default.
	 * Some of these states also set the container's highlight. Text is set only when it changes.
	 * The pulse, alpha 0.5 to 1 over two seconds, repeating and reversing, starts only while the
	 * window is in the foreground.
	 */
	public final void updateInteractView() {
		if (isSetupVisible()) {
			hideInteractView();
		} else {
			int messageId;
			if (interactDisplay) {
				if (touchedComponents.size() > 0) {
					messageId = R.string.interact_touch;
					getMainContainer().highlighted = true;
				} else if (highlightedComponent != null) {
					messageId = R.string.interact_component_selected;
					getMainContainer().highlighted = true;
				} else if (tactileSamples != null) {
					messageId = R.string.interact_tactile_calibration;
				} else if (discovering) {
					messageId = R.string.interact_discover;
				} else if (componentsByName.size() == 0) {
					messageId = R.string.interact_empty;
					getMainContainer().highlighted = false;
				} else if (jamCounter > 0) {
					messageId = R.string.interact_jammed_controller;
				} else {
					messageId = R.string.interact_default;
					getMainContainer().highlighted = false;
				}
			} else {
				messageId = -1;
			}
			if (messageId != -1) {
				if (lastInteractResId != messageId) {
					interactView.setText(messageId);
					lastInteractResId = messageId;
				}
				if (interactView.getVisibility() == View.GONE) {
					interactView.setVisibility(View.VISIBLE);
				}
				if (foreground) {
					if (interactAnimation == null) {
						interactAnimation = new AlphaAnimation(0.5F, 1.0F);
						interactAnimation.setDuration(2000L);
						interactAnimation.setStartOffset(20L);
						interactAnimation.setRepeatMode(Animation.REVERSE);
						interactAnimation.setRepeatCount(Animation.INFINITE);
						interactView.startAnimation(interactAnimation);
					} else if (interactAnimation.hasEnded()) {
						interactView.startAnimation(interactAnimation);
					}
				}
			} else {
				hideInteractView();
			}
		}
	}

	/**
	 * Called on every tick from the timer thread, it posts to the main looper only when discovery
	 * starts or stops.
	 */
	public final void updateDiscoveryState() {
		if (engineBinding != null && engineBinding.isDiscovering()) {
			if (!discovering) {
				discovering = true;
				new Handler(Looper.getMainLooper()).post(new DiscoveryStartRunnable(this));
			}
		} else if (discovering) {
			discovering = false;
			new Handler(Looper.getMainLooper()).post(new DiscoveryStopRunnable(this));
		}
	}

	/**
	 * Reads the pinned state, and hides the banner on the main looper once ads have been removed.
	 */
	final void updateAdVisibility() {
		hideAd = ColorSettings.isAdPinned(getApplicationContext());
		if (ColorSettings.isAdFree(getApplicationContext()) && adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
			new Handler(Looper.getMainLooper()).post(new AdHideRunnable(this));
		}
	}

	/**
	 * Applies the transparency setting to the main container, the upper content and the header.
	 */
	final void applyTransparency() {
		if (uiTransparencyEnabled) {
			getMainContainer().setBackgroundColor(ColorSettings.getEditOverlayColor(getApplicationContext()));
			setupContentInnerA.setBackgroundColor(getResources().getColor(R.color.setup_area_background));
		} else {
			getMainContainer().setBackgroundColor(getResources()
					.getColor(R.color.setup_main_background_noalpha));
			setupContentInnerA.setBackgroundColor(getResources()
					.getColor(R.color.setup_area_background_noalpha));
		}
		applyHeaderTransparency();
	}

	/**
	 * In settings mode the header and content stay opaque, even with transparency on.
	 */
	private void applyHeaderTransparency() {
		if (uiTransparencyEnabled && !settingsMode) {
			setupHeader.setBackgroundColor(getResources()
					.getColor(R.color.setup_area_header_background));
			setupContent.setBackgroundColor(getResources().getColor(R.color.setup_area_background));
		} else {
			setupHeader.setBackgroundColor(getResources()
					.getColor(R.color.setup_area_header_background_noalpha));
			setupContent.setBackgroundColor(getResources()
					.getColor(R.color.setup_area_background_noalpha));
		}
	}

	/**
	 * Starts the auto profile timer once setup is done and no task exists. The period comes from
	 * setup_operation_auto_input_profile_period, 5000 ms by default.
	 */
	public final void startPeriodicCheck() {
		if (setupReady && !isPeriodicCheckRunning()) {
			if (periodicCheckTask == null) {
				periodicCheckTask = new PeriodicCheckTask(this,
						ColorSettings.getInt("setup_operation_auto_input_profile_period", 5000, settings));
				periodicCheckTask.execute(new Void[0]);
			}
		}
	}

	/**
	 * Starts ticking once setup is done. The task is created again after each cancel, because a
	 * TimerTask can be scheduled only once.
	 */
	private void startComponentTouchTask() {
		if (setupReady && !isComponentTouchRunning() && componentTouchTask == null) {
			componentTouchTask = new ServiceComponentTouchTask(this);
			componentTouchTask.execute();
		}
	}

	private void setEngineActive(boolean active) {
		if (engineBinding != null) {
			engineBinding.setActive(active);
		}
	}

	/**
	 * Starts calibration with a new sample list and the container highlighted, and moves the panel
	 * aside on the main looper.
	 */
	public final void startTactileCalibration(Point size, float scaleX, float scaleY) {
		tactileSamples = new ArrayList<>();
		calibrationListeners = tactileSamples;
		getMainContainer().highlighted = true;
		new Handler(Looper.getMainLooper()).post(new TactileCalibrationStart(this, size, scaleX, scaleY));
	}

	/**
	 * Cancels the timer and drops the task, so startPeriodicCheck can create a new one.
	 */
	public final void cancelPeriodicCheck() {
		if (isPeriodicCheckRunning()) {
			periodicCheckTask.cancel(true);
			periodicCheckTask = null;
		}
	}

	private void cancelComponentTouchTask() {
		if (isComponentTouchRunning()) {
			componentTouchTask.cancel(true);
			componentTouchTask = null;
		}
	}

	private void stopEngine() {
		if (engineBinding != null) {
			engineBinding.stop();
		}
	}

	/**
	 * Removes the overlay and marks the profile unpublished; the engine keeps its current polling
	 * state.
	 */
	public final void stopOverlay() {
		if (overlayService != null) {
			overlayService.removeOverlay();
		}
		overlayVisible = false;
		if (engineBinding != null) {
			engineBinding.unpublish();
		}
	}

	/**
	 * Lists the profile files on the calling thread and fills the spinner on the main looper.
	 */
	public final void refreshProfileNames() {
		List profileNames = ProfileStore.listProfileNames(this);
		new Handler(Looper.getMainLooper()).post(new ProfileListRunnable(this, profileNames));
	}

	/**
	 * Same as refreshProfileNames, but fills the spinner at once for callers that read it right
	 * after.
	 */
	public final synchronized void refreshProfiles() {
		setProfileAdapter(ProfileStore.listProfileNames(this));
	}

	/**
	 * Presets that are not hidden come first, then the user profiles; profileCount counts only the
	 * user profiles.
	 */
	public final synchronized void setProfileAdapter(List profileNames) {
		ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (String name : (List<String>) PresetProfileNames.list(this)) {
			adapter.add(name);
		}
		profileCount = profileNames.size();
		for (String name : (List<String>) profileNames) {
			adapter.add(name);
		}
		inputProfileSpinner.setAdapter(adapter);
	}

	/**
	 * Allowed before setup; after setup, only when the engine's virtual devices are ready.
	 */
	private boolean canActivateProfile() {
		return engineBinding == null || engineBinding.canActivate(this);
	}

	public final void dismissMenu() {
		if (menuDialog != null) {
			menuDialog.dismiss();
			menuDialog = null;
		}
	}

	/**
	 * Builds the overflow menu as a dialog docked under the panel header, with its right edge on
	 * the panel's right edge. Rows and action codes are kept in two lists in insertion order, so
	 * row i runs action i. Example: a panel at x 0 with width 400 and a 360 px menu gives x 40.
	 * The height is 90 percent of the screen below the header and decorations. The width is 90
	 * percent of the base width, and at least 200.
	 */
	@SuppressLint("NewApi")
	private void showOverflowMenu() {
		dismissMenu();
		LayoutUtils.refreshDisplay();
		AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
		LinkedHashMap menuMap = new LinkedHashMap<>();
		if (!settingsMode) {
			// The editor's menu offers profile actions, while settings mode offers only refresh
			// and the way back; the entries after this if-else appear in both.
			menuMap.put(R.string.setup_input_profile_apply, 110);
			menuMap.put(R.string.setup_input_profile_minimize, 111);
			menuMap.put(R.string.setup_input_profile_rename, 100);
			menuMap.put(R.string.setup_input_profile_delete, 101);
			menuMap.put(R.string.setup_input_profile_server_search, 102);
			menuMap.put(R.string.setup_input_profile_share, 103);
			menuMap.put(R.string.setup_settings, 109);
			menuMap.put(R.string.setup_input_profile_refresh, 130);
		} else {
			menuMap.put(R.string.setup_input_profile_refresh, 130);
			menuMap.put(R.string.setup_editor, 109);
		}
		menuMap.put(R.string.setup_addon, 106);
		menuMap.put(R.string.setup_action_help, 105);
		menuMap.put(R.string.setup_about, 107);
		menuMap.put(R.string.setup_action_shutdown, 108);
		List labels = new ArrayList<>(menuMap.size());
		List actions = new ArrayList<>(menuMap.size());
		for (Map.Entry entry : (Set<Map.Entry>) menuMap.entrySet()) {
			labels.add(getResources().getString(((Integer) entry.getKey()).intValue()));
			actions.add(entry.getValue());
		}
		builder.setItems((CharSequence[]) labels.toArray(new String[labels.size()]), new OverflowMenuListener(this, actions));
		builder.setOnCancelListener(new OverflowMenuCancelListener(this));
		builder.setCancelable(true);
		menuDialog = builder.create();
		Window window = menuDialog.getWindow();
		// No dimming, so the controls behind the menu stay visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) setupContainer.getLayoutParams();
		WindowManager.LayoutParams attributes = window.getAttributes();
		setupContainer.getWidth();
		int containerLayoutWidth = layoutParams.width;
		int containerWidth = this.setupContainerWidth;
		DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(getApplicationContext());
		int bottomDecoration = LayoutUtils.getBottomDecoration((View) setupRoot, getApplicationContext());
		int height = (int) ((metrics.heightPixels - bottomDecoration - setupHeader.getHeight()) * 0.9);
		int width = (int) Math.max(200.0, containerWidth * 0.9);
		attributes.width = width;
		attributes.gravity = Gravity.TOP | Gravity.LEFT;
		attributes.x = Math.max(0, containerLayoutWidth + layoutParams.x - width);
		// Two pixels up, so the menu overlaps the lower edge of the header.
		attributes.y = Math.max(0, layoutParams.y + setupHeader.getHeight() - 2);
		window.setAttributes(attributes);
		window.setLayout(width, height);
		DialogHelper.show(menuDialog, true);
		// Widen the list container so no item gets clipped
		View parent = (View) menuDialog.getListView().getParent();
		ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
		parentParams.width = width;
		parent.setLayoutParams(parentParams);
		parent.invalidate();
		// The layout is applied again after the list container is widened.
		window.setLayout(width, height);
	}

	public final SharedPreferences getSettings() {
		return settings;
	}

	public final boolean isForeground() {
		return foreground;
	}

	public final boolean useComponentCombinedOrientationSettings() {
		return combinedOrientationAware;
	}

	public final boolean isHapticFeedback() {
		return hapticFeedback;
	}

	/**
	 * null without an engine, while the engine is not running, or when it has no kernel manager.
	 */
	public final KernelDeviceManager getKernelDeviceManager() {
		return monitorService != null && monitorService.isRunning() ? monitorService.getKernelDeviceManager() : null;
	}

	/**
	 * Hands the service itself to BoundServiceConnection.
	 */
	static final class ServiceBinder extends Binder implements LocalBinder<KeyMapperService> {
		private final KeyMapperService service;

		ServiceBinder(KeyMapperService service) {
			this.service = service;
		}

		@Override
		public KeyMapperService getService() {
			return service;
		}
	}

	/**
	 * Adds the pending label rows to the strategy list and removes the views queued for removal.
	 */
	static final class PendingViewsFlush implements Runnable {
		private final KeyMapperService service;

		PendingViewsFlush(KeyMapperService service) {
			this.service = service;
		}

		@Override
		public void run() {
			// Removals run first, then additions; a row that already has a parent is skipped.
			View view;
			while ((view = (View) service.extraViews.poll()) != null) {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
			}
			// New rows go above the separator that ends the strategy list.
			ViewGroup container = service.getStrategyContainer();
			while ((view = (View) service.inflatedViews.poll()) != null) {
				if (view.getParent() == null) {
					container.addView(view, container.indexOfChild(container.findViewById(R.id.setup_strategy_separator_end)));
				}
			}
		}
	}

	/**
	 * Applies the profile of the app in the foreground whenever that app changes, every period
	 * ms on the service's timer.
	 */
	static final class PeriodicCheckTask extends TimerTask {
		private final KeyMapperService service;
		private final int period;
		private String lastPackage;
		private boolean cancelled;

		PeriodicCheckTask(KeyMapperService service, int period) {
			this.service = service;
			this.period = period;
		}

		/**
		 * Creates the service's timer. The first check runs one period after the start, and then
		 * once every period.
		 */
		final void execute(Void... params) {
			service.timer = new Timer();
			service.timer.schedule(this, period, period);
		}

		final boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Also cancels the shared service timer, so the next execute needs a new task.
		 */
		final void cancel(boolean interrupt) {
			cancelled = true;
			if (service.timer != null) {
				service.timer.cancel();
				service.timer = null;
			}
		}

		@Override
		public void run() {
			// Runs on the timer thread and handles only a new foreground package, and only while
			// the auto profile is active. A package with no listed profile is passed on under its
			// own name, which autoSelectProfile then downloads or replaces with the default.
			String packageName = KeyMapperAccesibilityService.getCurrentPackage();
			if (packageName != null && !packageName.equals(lastPackage) && service.isAutoProfileActive()) {
				lastPackage = packageName;
				String profile = service.findProfileForPackage(packageName);
				service.autoSelectProfile(profile != null ? profile : packageName);
			}
		}
	}

	/**
	 * Saves the panel under a new name. A rename (neither a new profile nor a copy) drops the
	 * previous user profile's file; the new name becomes the active selection.
	 */
	public static final class ProfileSaveCallable implements Callable<String> {
		private final KeyMapperService service;
		private final String profile;
		private final boolean create;
		private final boolean exists;
		private final String previousProfile;
		private final boolean copy;

		public ProfileSaveCallable(KeyMapperService service, String profile, boolean create, boolean exists, String previousProfile, boolean copy) {
			this.service = service;
			this.profile = profile;
			this.create = create;
			this.exists = exists;
			this.previousProfile = previousProfile;
			this.copy = copy;
		}

		@Override
		public String call() throws Exception {
			// The new file is written before the old one is deleted, so a failed write leaves the
			// previous profile in place.
			ProfileStore.saveProfile(profile, service, true);
			if (!create && !copy && !profile.equals(previousProfile) && service.checkProfileName(previousProfile)) {
				service.deleteFile(ProfileStore.profileFileName(previousProfile));
			}
			service.refreshProfiles();
			service.saveActiveProfile(profile);
			service.setInputProfile(profile);
			return null;
		}
	}

	/**
	 * Declining the overwrite keeps the stored profile as it is.
	 */
	public static final class ProfileOverwriteCancelListener implements Callable<String> {
		private final KeyMapperService service;

		public ProfileOverwriteCancelListener(KeyMapperService service) {
			this.service = service;
		}

		@Override
		public String call() throws Exception {
			service.updateInteractionHint();
			return null;
		}
	}

	/**
	 * Layout helpers under the names this class was written with, answered by UiUtil.
	 */
	static final class LayoutUtils extends UiUtil {
		static Point centerOn(int x, int y, int width, int height, Context context) {
			return clampRectToScreen(x, y, width, height, context);
		}

		static List findViewsWithTagKey(ViewGroup group, int key, Object tag) {
			return findViewsWithKeyedTag(group, key, tag);
		}

		static int generateViewId() {
			return nextId();
		}

		static int getBottomDecoration(View view, Context context) {
			return getViewOffset(view, context);
		}

		static int getDefaultOrientation(Context context) {
			return getNaturalOrientation(context);
		}

		static Point getNativeScreenSize(boolean force, Context context) {
			return getFullScreenNativeDimensions(force, context);
		}

		static int getTopDecoration(View view) {
			return getViewTopOnScreen(view);
		}

		static Point getTouchPosition(MotionEvent event, AbsoluteLayout.LayoutParams params, boolean partialOffScreen, Context context) {
			return clampTouchPosition(event, params, partialOffScreen, context);
		}

		/**
		 * -1 when the spinner does not hold the item.
		 */
		static int indexOfItem(Spinner spinner, String item) {
			// The index found is checked against the item's text, and an empty spinner is never
			// asked for an item.
			int index = getSpinnerIndex(spinner, item);
			return spinner.getCount() > 0 && item.equals(String.valueOf(spinner.getItemAtPosition(index))) ? index : -1;
		}

		static void refreshDisplay() {
			resetCache();
		}

		static void setActivateColor(int color) {
			setColorFilter(color);
		}

		static void setVisible(View view, boolean visible) {
			setViewVisible(view, visible);
		}

		static Point toLayoutPosition(Point point, View view, Context context) {
			return rotatePointForView(point, view, context);
		}

		static Point toScreenPosition(int x, int y, int width, int height, boolean decorations, View view, Context context) {
			return getRotatedPosition(x, y, width, height, decorations, view, context);
		}
	}

	/**
	 * Settings under the names this class was written with, answered by AppSettings, which keeps
	 * the same preferences.
	 */
	static final class ColorSettings {
		static final String DEFAULT_PROFILE = AppSettings.defaultProfile;
		static final String DISCOVERY_ACTIVE_KEY = AppSettings.discoveryActiveKey;
		static final String DISCOVERY_AUTOAPPLY_KEY = AppSettings.discoveryAutoApplyKey;

		/**
		 * AppSettings keeps its own preferences, so the context and preferences arguments of these
		 * helpers are not passed on.
		 */
		static SharedPreferences getPreferences(Context context) {
			return AppSettings.getPreferences();
		}

		static void bindCheckBox(CheckBox checkBox, String key, boolean value, SharedPreferences preferences) {
			AppSettings.bindCheckBox(checkBox, key, value);
		}

		static void bindEditText(EditText editText, String key, int value, SharedPreferences preferences) {
			AppSettings.bindEditText(editText, key, value);
		}

		static boolean getBoolean(String key, boolean value, SharedPreferences preferences) {
			return AppSettings.getBoolean2(key, value);
		}

		static boolean getContextBoolean(String key, boolean value, Context context) {
			return AppSettings.getBoolean2(key, value);
		}

		static int getInt(String key, int value, SharedPreferences preferences) {
			return AppSettings.getInt2(key, value);
		}

		static void putBoolean(String key, boolean value, SharedPreferences preferences) {
			AppSettings.setBoolean(key, value);
		}

		static void putInt(String key, int value, SharedPreferences preferences) {
			AppSettings.setInt(key, value);
		}

		static void putString(String key, String value, SharedPreferences preferences) {
			AppSettings.setString(key, value);
		}

		static int getEditOverlayColor(Context context) {
			return AppSettings.getInt2("setup_ui_edit_overlay_color", Theme.getOverlayColor());
		}

		static int getEditWidgetColor(Context context) {
			return AppSettings.getInt2("setup_ui_edit_widget_color", Theme.colorNormal);
		}

		static int getMultitouchAreaColor(Context context) {
			return AppSettings.getInt2("setup_ui_multitouch_area_color", context.getResources().getColor(R.color.multitouch_area));
		}

		static int getHybridPointerColor(Context context) {
			return AppSettings.getInt2("setup_ui_hybrid_pointer_color", context.getResources().getColor(R.color.hybrid_pointer));
		}

		static boolean isAutohideActionBar(SharedPreferences preferences) {
			return AppSettings.getBoolean2("setup_autohide_action_bar", true);
		}

		static boolean isCalculateDecorations(SharedPreferences preferences) {
			return AppSettings.getBoolean2("setup_calculate_decorations", true);
		}

		static boolean isDisableComponentScroll(SharedPreferences preferences) {
			return AppSettings.getBoolean2("setup_disable_component_scroll", false);
		}

		static boolean isHideNonTouchWidgets(SharedPreferences preferences) {
			return AppSettings.getBoolean2("setup_hide_non_touch_widgets", false);
		}

		static boolean isPartialOffScreenControls(SharedPreferences preferences) {
			return AppSettings.getBoolean2("setup_partial_off_screen_controls", false);
		}

		static boolean isStartMinimize(SharedPreferences preferences) {
			return AppSettings.getBoolean2("setup_on_start_minimize", false);
		}

		static boolean isUsbUnknownDebug(SharedPreferences preferences) {
			return AppSettings.getBoolean2("setup_usb_device_unknown_debug", false);
		}

		static boolean isUiDevicePersistentColor(Context context) {
			return AppSettings.getBoolean2("ui_", false);
		}

		static boolean isAdFree(Context context) {
			return AppSettings.hasAdsRemoved();
		}

		/**
		 * Level 5 keeps the banner where it was put instead of following a dragged control.
		 */
		static boolean isAdPinned(Context context) {
			return AppSettings.hasLevel5Features();
		}

		static boolean isSupporter(Context context) {
			return AppSettings.hasBasicFeatures();
		}

		/**
		 * The flag name is not consulted; every flag counts as set while DebugConfig is enabled.
		 */
		static boolean isDebugFlagSet(String flag, Context context) {
			return DebugConfig.enabled;
		}

		static boolean isDebugSeparator(Context context) {
			return DebugConfig.enabled;
		}

		/**
		 * The started flag tells the boot receiver that a resolution set while running may need
		 * resetting; a clean stop clears it.
		 */
		static void onServiceStart(Context context) {
			AppSettings.setString("setup_flag_started", String.valueOf(System.currentTimeMillis()));
		}

		static void onServiceStop(Context context) {
			AppSettings.removeSetting("setup_flag_started");
		}

		static void onFirstRun() {
			AppSettings.setBoolean("setup_on_start_show_tips", true);
		}
	}

	/**
	 * Dialog helpers under the names this class was written with, answered by Dialogs.
	 */
	static final class DialogHelper extends Dialogs {
		static AlertDialog show(AlertDialog dialog, boolean systemContext) {
			return showDialog(dialog, systemContext);
		}

		static void confirm(String message, Callable accept, Callable cancel, String key, Context context) {
			showConfirm(message, accept, cancel, key, context);
		}

		static void showSuggestion(String message, String key, DialogInterface.OnClickListener listener, Context context) {
			showCheckedConfirm(message, key, listener, context);
		}

		static void showEngineUnavailable(Context context) {
			showVirtualNotFound(context);
		}
	}

	/**
	 * Toasts under the names this class was written with.
	 */
	static final class ToastUtils {
		/**
		 * Toasts takes no context, so the context argument is not passed on.
		 */
		static void show(int resourceId, Context context) {
			Toasts.showToast(resourceId);
		}

		static void showText(String text, Context context) {
			Toasts.showToastMessage(text);
		}
	}

	/**
	 * Builds the panel into the window layout.
	 */
	static final class WindowViewInitializer implements Runnable {
		private final KeyMapperService window;
		private final FrameLayout layout;

		WindowViewInitializer(KeyMapperService window, FrameLayout layout) {
			this.window = window;
			this.layout = layout;
		}

		@Override
		public void run() {
			initViews(window, layout);
		}
	}

	/**
	 * Delivers the engine to the window: it is built with its device managers and the mapper
	 * that turns their devices into controls, then setup continues. Disconnecting shuts it down.
	 */
	static final class EngineServiceConnection implements ServiceConnection {
		private final KeyMapperService window;

		EngineServiceConnection(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The same engine goes into all three fields. The mapper is built on it, and
			// initializeSetup then goes on if the views are ready.
			EngineController engine = window.createEngine();
			window.monitorService = engine;
			window.engine = engine;
			window.engineController = engine;
			window.kernelDevice = engine.inputDevices;
			window.mapper = new DeviceDiscoveryManager(window, engine);
			window.initializeSetup();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Shuts the engine down and clears its three fields; mapper and kernelDevice keep
			// their last values.
			if (window.monitorService != null) {
				window.monitorService.shutdown();
			}
			window.monitorService = null;
			window.engine = null;
			window.engineController = null;
		}
	}

	/**
	 * Delivers the touch-map overlay to the window.
	 */
	static final class OverlayServiceConnection implements ServiceConnection {
		private final KeyMapperService window;

		OverlayServiceConnection(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// overlayView holds the view the controller has at connection time.
			OverlayController overlay = new OverlayController(window);
			window.overlayService = overlay;
			window.overlay = overlay;
			window.overlayController = overlay;
			window.overlayView = overlay.overlayView;
			markOverlayPrepared(window);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			window.overlayService = null;
			window.overlay = null;
			window.overlayController = null;
		}
	}

	/**
	 * Opening one collapsible section of the settings closes the others.
	 */
	static void toggleSection(View header, List headers) {
		// Only the clicked header opens, and only when it was closed. Example: with A open,
		// clicking A closes all sections, and clicking B opens B and closes A.
		for (View other : (List<View>) headers) {
			setSectionVisible(other, other == header && !isSectionVisible(other));
		}
	}

	/**
	 * A section is open when the sibling right after its header is a row, not a boundary, and that
	 * row is visible. A header with nothing after it counts as closed.
	 */
	static boolean isSectionVisible(View header) {
		ViewGroup container = (ViewGroup) header.getParent();
		int index = container.indexOfChild(header) + 1;
		return index < container.getChildCount() && !isSectionBoundary(container.getChildAt(index))
				&& container.getChildAt(index).getVisibility() == View.VISIBLE;
	}

	/**
	 * The rows of a section are the siblings after its header up to the next header or separator.
	 */
	static void setSectionVisible(View header, boolean visible) {
		ViewGroup container = (ViewGroup) header.getParent();
		for (int index = container.indexOfChild(header) + 1; index < container.getChildCount(); index++) {
			View child = container.getChildAt(index);
			if (isSectionBoundary(child)) {
				break;
			}
			child.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	static boolean isSectionBoundary(View view) {
		return "tag_header_collapsible".equals(view.getTag()) || "tag_header_collapsible_separator".equals(view.getTag());
	}

	static final class HeaderButtonToggleListener implements View.OnClickListener {
		private final KeyMapperService window;
		private final List headers;

		HeaderButtonToggleListener(KeyMapperService window, List headers) {
			this.window = window;
			this.headers = headers;
		}

		@Override
		public void onClick(View view) {
			// The label button sits inside its header row, so the row is what toggles.
			toggleSection((View) view.getParent(), headers);
		}
	}

	static final class HeaderToggleListener implements View.OnClickListener {
		private final KeyMapperService window;
		private final List headers;

		HeaderToggleListener(KeyMapperService window, List headers) {
			this.window = window;
			this.headers = headers;
		}

		@Override
		public void onClick(View view) {
			toggleSection(view, headers);
		}
	}

	static final class ProfileSpinnerListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		ProfileSpinnerListener(KeyMapperService window) {
			this.window = window;
		}

		/**
		 * The dialog's Auto button picks the profile of the app in the foreground.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			window.autoSelectProfile(window.findProfileForPackage(ProfileFileUtils.getForegroundProfileName(window)));
		}
	}

	/**
	 * Asks for the name of the device network output goes to first.
	 */
	static final class NetDevicePriorityListener implements View.OnClickListener {
		private final KeyMapperService window;

		NetDevicePriorityListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(View view) {
			Dialogs.showInput(((Button) view).getText().toString(), "", new ThrowingConsumer<String>() {
				@Override
				public void accept(String name) {
					// An empty name clears the choice.
					window.mapper.selectNetDevice(name.length() > 0 ? name : null);
				}
			}, window);
		}
	}

	/**
	 * Edits the comma separated names of the kernel devices the scan leaves alone.
	 */
	static final class InputDeviceIgnoreListener implements View.OnClickListener {
		private final KeyMapperService window;

		InputDeviceIgnoreListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(View view) {
			final KernelDeviceManager devices = window.getKernelDeviceManager();
			if (devices != null) {
				StringBuilder names = new StringBuilder();
				// The names are shown comma separated. The edit replaces the whole list, trims
				// each name and drops blank ones, then rescans. Example: "a, ,b" becomes a and b.
				for (String name : devices.ignoredNames) {
					names.append(names.length() > 0 ? "," : "").append(name);
				}
				Dialogs.showInput(((Button) view).getText().toString(), names.toString(), new ThrowingConsumer<String>() {
					@Override
					public void accept(String value) {
						devices.ignoredNames.clear();
						for (String name : value.split(",")) {
							if (name.trim().length() > 0) {
								devices.ignoredNames.add(name.trim());
							}
						}
						devices.scan();
					}
				}, window);
			}
		}
	}

	/**
	 * Shows the capture of unknown USB devices' raw reports.
	 */
	static final class UsbCapturerListener implements View.OnClickListener {
		private final KeyMapperService window;

		UsbCapturerListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(View view) {
			DeviceCapture.show(window);
		}
	}

	/**
	 * With the action bar set to hide, scrolling the panel hides it.
	 */
	static final class ScrollBlockListener implements View.OnTouchListener {
		private final KeyMapperService window;

		ScrollBlockListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				window.setupContentInnerA.setVisibility(View.GONE);
			}
			// Returns false, so the scroll itself still happens.
			return false;
		}
	}

	static final class ComponentViewAdder implements Runnable {
		private final KeyMapperService window;
		private final DecoratedButton button;
		private final AbsoluteLayout.LayoutParams params;

		ComponentViewAdder(KeyMapperService window, DecoratedButton button, AbsoluteLayout.LayoutParams params) {
			this.window = window;
			this.button = button;
			this.params = params;
		}

		@Override
		public void run() {
			// Attaches the button on the main looper with the params prepared by addComponentView.
			window.getMainContainer().addView(button, params);
		}
	}

	/**
	 * The label row of a control opens its settings.
	 */
	static final class ComponentLabelListener implements View.OnClickListener {
		private final KeyMapperService window;
		private final KeyMapperComponent component;

		ComponentLabelListener(KeyMapperService window, KeyMapperComponent component) {
			this.window = window;
			this.component = component;
		}

		@Override
		public void onClick(View view) {
			new KeyMapperComponentDialog().showDialog(component, true, window);
		}
	}

	static final class ComponentVisibilityRunnable implements Runnable {
		private final KeyMapperService window;
		private final KeyMapperComponent component;
		private final boolean visible;

		ComponentVisibilityRunnable(KeyMapperService window, KeyMapperComponent component, boolean visible) {
			this.window = window;
			this.component = component;
			this.visible = visible;
		}

		/**
		 * Places the control where it stands now and shows or hides it with its mode's views.
		 */
		@Override
		public void run() {
			window.moveComponentGroup(component, true);
			if (component.getMode() == null) return; // a stick's parts follow their stick
			if (visible) {
				window.applyComponentMode(component, component.getMode());
			} else {
				LayoutUtils.setVisible(component.getButton(), false);
			}
		}
	}

	static final class ComponentPositionRunnable implements Runnable {
		private final KeyMapperService window;
		private final KeyMapperComponent component;
		private final Point point;

		ComponentPositionRunnable(KeyMapperService window, KeyMapperComponent component, Point point) {
			this.window = window;
			this.component = component;
			this.point = point;
		}

		@Override
		public void run() {
			// Counts as the user's move, so stick range ordering is not enforced.
			window.moveComponent(component, point, true, false);
		}
	}

	static final class ComponentsRepositionRunnable implements Runnable {
		private final KeyMapperService window;
		private final Collection components;

		ComponentsRepositionRunnable(KeyMapperService window, Collection components) {
			this.window = window;
			this.components = components;
		}

		@Override
		public void run() {
			for (KeyMapperComponent component : (Collection<KeyMapperComponent>) components) {
				// Not the user's move, so range children are kept in order around their centre.
				window.moveComponentGroup(component, false);
			}
		}
	}

	/**
	 * Redraws every control with its input's state: pressed while its input is active.
	 */
	static final class ComponentTickRunnable implements Runnable {
		private final KeyMapperService window;
		private final Collection components;

		ComponentTickRunnable(KeyMapperService window, Collection components) {
			this.window = window;
			this.components = components;
		}

		@Override
		public void run() {
			for (KeyMapperComponent component : (Collection<KeyMapperComponent>) components) {
				if (component.getMode() == null) continue; // a stick's parts, or a control not set up yet
				boolean active = component.getInput() != null && component.getInput().isTouched();
				// Pressed and active both follow the input under flag 1, leaving touch presses
				// under flag 2 untouched.
				window.updateComponentState(component, active, active, 1);
			}
		}
	}

	static final class JamDetectedRunnable implements Runnable {
		private final KeyMapperService window;
		private final KeyMapperComponent component;

		JamDetectedRunnable(KeyMapperService window, KeyMapperComponent component) {
			this.window = window;
			this.component = component;
		}

		@Override
		public void run() {
			// Runs on the main looper, because tick decides the jam state on its timer thread.
			component.getButton().showJammed();
			window.updateInteractView();
		}
	}

	static final class JamClearedRunnable implements Runnable {
		private final KeyMapperService window;
		private final KeyMapperComponent component;

		JamClearedRunnable(KeyMapperService window, KeyMapperComponent component) {
			this.window = window;
			this.component = component;
		}

		@Override
		public void run() {
			component.getButton().showReleased();
			window.updateInteractView();
		}
	}

	static final class DiscoveryStartRunnable implements Runnable {
		private final KeyMapperService window;

		DiscoveryStartRunnable(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void run() {
			window.updateInteractView();
		}
	}

	static final class DiscoveryStopRunnable implements Runnable {
		private final KeyMapperService window;

		DiscoveryStopRunnable(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void run() {
			window.updateInteractView();
		}
	}

	/**
	 * Calibration samples touches over the whole screen, so the panel steps aside.
	 */
	static final class TactileCalibrationStart implements Runnable {
		private final KeyMapperService window;
		private final Point size;
		private final float scaleX;
		private final float scaleY;

		TactileCalibrationStart(KeyMapperService window, Point size, float scaleX, float scaleY) {
			this.window = window;
			this.size = size;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}

		@Override
		public void run() {
			window.getMainContainer().clearShapes();
			window.hideSetupAside();
		}
	}

	static final class TactileCalibrationEnd implements Runnable {
		private final KeyMapperService window;

		TactileCalibrationEnd(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void run() {
			window.getMainContainer().clearShapes();
			window.getMainContainer().highlighted = false;
			window.showSetupAside();
		}
	}

	static final class ProfileListRunnable implements Runnable {
		private final KeyMapperService window;
		private final List profileNames;

		ProfileListRunnable(KeyMapperService window, List profileNames) {
			this.window = window;
			this.profileNames = profileNames;
		}

		@Override
		public void run() {
			window.setProfileAdapter(profileNames);
		}
	}

	static final class ProfileApplier implements Runnable {
		private final KeyMapperService window;
		private final String profile;

		ProfileApplier(KeyMapperService window, String profile) {
			this.window = window;
			this.profile = profile;
		}

		@Override
		public void run() {
			window.setInputProfile(profile);
			// The next onWindowShown therefore removes the overlay and stops the engine's devices.
			markReloadNeeded(window);
		}
	}

	static final class DefaultProfileApplier implements Runnable {
		private final KeyMapperService window;

		DefaultProfileApplier(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void run() {
			window.setInputProfile(ColorSettings.DEFAULT_PROFILE);
			markReloadNeeded(window);
		}
	}

	static final class RefreshRunnable implements Runnable {
		private final KeyMapperService window;

		RefreshRunnable(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void run() {
			window.refreshDevices();
		}
	}

	/**
	 * Ends the service and lets the application drop its connection to it.
	 */
	static void shutdownService(KeyMapperService window) {
		window.hideWindow();
		window.shutdown();
		((KeyMapperApplication) AppHolder.application).releaseService();
	}

	static final class ShutdownListener implements Callable<String> {
		private final KeyMapperService window;

		ShutdownListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public String call() {
			shutdownService(window);
			return null;
		}
	}

	static final class ShutdownAcceptListener implements Callable<String> {
		private final KeyMapperService window;

		ShutdownAcceptListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public String call() {
			shutdownService(window);
			return null;
		}
	}

	static final class ShutdownCancelListener implements Callable<String> {
		private final KeyMapperService window;

		ShutdownCancelListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public String call() {
			window.updateInteractView();
			return null;
		}
	}

	static final class FinishAcceptListener implements Callable<String> {
		private final KeyMapperService window;

		FinishAcceptListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public String call() {
			shutdownService(window);
			return null;
		}
	}

	static final class FinishCancelListener implements Callable<String> {
		private final KeyMapperService window;

		FinishCancelListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public String call() {
			window.updateInteractView();
			return null;
		}
	}

	/**
	 * A failed start leaves nothing running.
	 */
	static final class StartErrorListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		StartErrorListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			shutdownService(window);
		}
	}

	static final class ProfileDeleteListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;
		private final String profile;

		ProfileDeleteListener(KeyMapperService window, String profile) {
			this.window = window;
			this.profile = profile;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			window.deleteProfile(profile);
		}
	}

	static final class ProfileDeleteCancelListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		ProfileDeleteCancelListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Copies the profiles of the app directory into the app's own files.
	 */
	static final class ProfileImportListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		ProfileImportListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				ProfileImporter.importProfiles(window);
			} catch (IOException e) {
				Toasts.showToastMessage(e.getMessage());
			}
			window.refreshProfileNames();
		}
	}

	static final class ProfileImportCancelListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		ProfileImportCancelListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static final class ProfileExportListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		ProfileExportListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				window.exportProfiles();
			} catch (IOException e) {
				Toasts.showToastMessage(e.getMessage());
			}
		}
	}

	static final class ProfileExportCancelListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		ProfileExportCancelListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Each menu row runs the action code at its position.
	 */
	static final class OverflowMenuListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;
		private final List actions;

		OverflowMenuListener(KeyMapperService window, List actions) {
			this.window = window;
			this.actions = actions;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			window.dismissMenu();
			window.onActionOrViewPressed(((Integer) actions.get(which)).intValue());
		}
	}

	static final class OverflowMenuCancelListener implements DialogInterface.OnCancelListener {
		private final KeyMapperService window;

		OverflowMenuCancelListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			window.dismissMenu();
		}
	}

	static final class OverlayColorListener implements ColorPickerView.a {
		private final KeyMapperService window;

		OverlayColorListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void a(int color) {
			window.setEditOverlayColor(color);
		}
	}

	static final class WidgetColorListener implements ColorPickerView.a {
		private final KeyMapperService window;

		WidgetColorListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void a(int color) {
			window.setEditWidgetColor(color);
		}
	}

	static final class MultitouchColorListener implements ColorPickerView.a {
		private final KeyMapperService window;

		MultitouchColorListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void a(int color) {
			window.setMultitouchAreaColor(color);
		}
	}

	static final class HybridPointerColorListener implements ColorPickerView.a {
		private final KeyMapperService window;

		HybridPointerColorListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void a(int color) {
			window.setHybridPointerColor(color);
		}
	}

	/**
	 * Opens the accessibility settings, where this app's service is switched on.
	 */
	static final class AccessibilityEnableListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		AccessibilityEnableListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			window.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			window.hideWindow();
		}
	}

	/**
	 * Opens the usage access settings, where the foreground app becomes readable.
	 */
	static final class UsageAccessListener implements DialogInterface.OnClickListener {
		private final KeyMapperService window;

		UsageAccessListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			window.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			window.hideWindow();
		}
	}

	/**
	 * Reports of the banner: a loaded ad resets the retry count, a failure shows the error.
	 */
	static final class BannerAdListener extends AdListener {
		private final KeyMapperService window;

		BannerAdListener(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onAdLoaded() {
			resetAdRetryCount(window);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			window.adRetryCount++;
			window.showAdError();
		}
	}

	static final class AdErrorRunnable implements Runnable {
		private final KeyMapperService window;

		AdErrorRunnable(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void run() {
			window.positionAdAtBottom();
		}
	}

	static final class AdHideRunnable implements Runnable {
		private final KeyMapperService window;

		AdHideRunnable(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void run() {
			window.adContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the banner unless the ads were removed, and keeps it above the controls.
	 */
	static final class AdLayoutRunnable implements Runnable {
		private final KeyMapperService window;

		AdLayoutRunnable(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void run() {
			if (window.adContainer != null) {
				window.adContainer.setVisibility(ColorSettings.isAdFree(window) ? View.GONE : View.VISIBLE);
				window.adContainer.bringToFront();
			}
		}
	}

	/**
	 * When the interval is up the banner is brought back into view and the next interval
	 * scheduled.
	 */
	static final class AdTimerTask extends TimerTask {
		private final KeyMapperService window;
		private final Timer timer;

		AdTimerTask(KeyMapperService window, Timer timer) {
			this.window = window;
			this.timer = timer;
		}

		@Override
		public void run() {
			// The timer holds only this task, so it is cancelled first. When banners are still
			// due, the next time is set one period ahead, the banner is shown and a new timer is
			// scheduled. Example: at 30 minutes the next time is set 1,800,000 ms ahead.
			timer.cancel();
			if (window.shouldAutoSwitch()) {
				SystemUtils.nextAdTime = System.currentTimeMillis() + periodMinutes * 60 * 1000L;
				new Handler(Looper.getMainLooper()).post(new AdLayoutRunnable(window));
				window.scheduleAutoSwitch();
			}
		}
	}

	/**
	 * These actions are created where the help, startup help and about screens open; they hold
	 * only the window.
	 */
	static final class HelpAction {
		final KeyMapperService window;

		HelpAction(KeyMapperService window) {
			this.window = window;
		}
	}

	static final class StartupHelpAction {
		final KeyMapperService window;

		StartupHelpAction(KeyMapperService window) {
			this.window = window;
		}
	}

	static final class AboutAction {
		final KeyMapperService window;

		AboutAction(KeyMapperService window) {
			this.window = window;
		}
	}

	/**
	 * After a download for the foreground app the downloaded profile is applied, or the default
	 * when none arrived.
	 */
	static final class ProfileDownloadCallback implements StateListener {
		private final KeyMapperService window;
		private final String profile;

		ProfileDownloadCallback(KeyMapperService window, String profile) {
			this.window = window;
			this.profile = profile;
		}

		@Override
		public void onStart() {
			window.updateInteractView();
		}

		@Override
		public void onStop() {
			// The list is rebuilt at once, so the lookup below sees a profile the download has
			// just written.
			window.refreshProfiles();
			if (window.hasSpinnerItem(window.findProfileForPackage(profile))) {
				window.postProfile(window.findProfileForPackage(profile));
			} else {
				window.postDefaultProfile();
			}
		}
	}

	static final class DefaultProfileDownloadCallback implements StateListener {
		private final KeyMapperService window;
		private final String profile;

		DefaultProfileDownloadCallback(KeyMapperService window, String profile) {
			this.window = window;
			this.profile = profile;
		}

		@Override
		public void onStart() {
			window.updateInteractView();
		}

		@Override
		public void onStop() {
			// Falls back to the default profile. autoSelectProfile uses this callback only when
			// the default is listed.
			window.refreshProfiles();
			String downloaded = window.findProfileForPackage(profile);
			window.postProfile(window.hasSpinnerItem(downloaded) ? downloaded : ColorSettings.DEFAULT_PROFILE);
		}
	}

	/**
	 * A search started from the menu only lists what it found.
	 */
	static final class ProfileSearchCallback implements StateListener {
		private final KeyMapperService window;

		ProfileSearchCallback(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onStart() {
			window.updateInteractView();
		}

		@Override
		public void onStop() {
			window.refreshProfileNames();
		}
	}

	static final class ShowDownloadCallback implements StateListener {
		private final KeyMapperService window;

		ShowDownloadCallback(KeyMapperService window) {
			this.window = window;
		}

		@Override
		public void onStart() {
			window.updateInteractView();
		}

		@Override
		public void onStop() {
			// Only lists the profiles again; the current selection stays.
			window.refreshProfileNames();
		}
	}

	/**
	 * System helpers under the names this class was written with, answered by DeviceInfo.
	 */
	/**
	 * The prompt to turn on the accessibility service; its button opens the settings through the
	 * listener. PromptFlag keeps a second prompt from opening while one is shown.
	 */
	static final class AccessibilityDialogs {
		static void show(DialogInterface.OnClickListener listener, Context context) {
			// Shows nothing while another prompt is open, and sets the flag before showing.
			if (!PromptFlag.promptOpen) {
				PromptFlag.promptOpen = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(R.drawable.logo);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.dialog_accesibility_settings_torrolix_enable_message);
				builder.setPositiveButton(android.R.string.ok, listener);
				builder.setNegativeButton(android.R.string.cancel, new PromptFlagClickListener());
				Dialogs.showDialog(builder.create(), true);
			}
		}
	}

	/**
	 * The app's name and version.
	 */
	static final class About {
		static void show(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(R.drawable.logo);
			builder.setTitle(R.string.setup_about);
			builder.setMessage(context.getString(R.string.app_name) + " " + SystemUtils.getVersionName(context));
			builder.setPositiveButton(android.R.string.ok, null);
			Dialogs.showDialog(builder.create(), true);
		}
	}

	static final class SystemUtils {
		/**
		 * Cleared by the first setup that has usage access and a running engine, which also turns
		 * the tips back on.
		 */
		static boolean firstRun = true;

		/**
		 * Until this time the banner timer does not bring the banner back.
		 */
		static long nextAdTime;

		static void appendSystemInfo(StringBuilder builder) {
			DeviceInfo.appendSystemInfo(builder);
		}

		static String getVersionName(Context context) {
			return DeviceInfo.getVersionName(context);
		}

		static int getVersionCode(Context context) {
			return DeviceInfo.getVersionCode(context);
		}

		static long getNextAdTime() {
			return nextAdTime;
		}

		static File getExportDirectory(boolean create) {
			return getDirectory(ProfileSpec.exportDirectoryName, create);
		}

		/**
		 * mkdirs creates any missing parents when asked; the File is returned whether or not the
		 * directory exists.
		 */
		static File getDirectory(String path, boolean create) {
			File directory = new File(path);
			if (create) {
				directory.mkdirs();
			}
			return directory;
		}

		static boolean isAccessibilityEnabled(Context context) {
			return DeviceInfo.hasForeignAccessibilityService(context);
		}

		static boolean isKeymapperAccessibilityRunning(Context context) {
			return DeviceInfo.hasOwnAccessibilityService();
		}

		/**
		 * True when this package declares an accessibility service.
		 */
		static boolean isKeymapperAccessibilityAvailable() {
			Context context = AppHolder.application;
			return !context.getPackageManager().queryIntentServices(
					new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(context.getPackageName()), 0).isEmpty();
		}
	}

	/**
	 * The app in the foreground and the access needed to read it.
	 */
	static final class ProfileFileUtils {
		static String cachedForegroundProfile;

		/**
		 * Profiles are named after the package of their app. The last package seen stays until
		 * the service ends.
		 */
		static String getForegroundProfileName(Context context) {
			String packageName = KeyMapperAccesibilityService.getCurrentPackage();
			if (packageName != null) {
				cachedForegroundProfile = packageName;
			}
			return cachedForegroundProfile != null ? cachedForegroundProfile : "";
		}

		static int getForegroundProfileVersion(Context context) {
			try {
				// 0 when the package is not installed, which includes the empty name returned
				// before any package is seen.
				return context.getPackageManager().getPackageInfo(getForegroundProfileName(context), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				return 0;
			}
		}

		static String getApplicationLabel(String packageName, Context context) {
			try {
				PackageManager packageManager = context.getPackageManager();
				// Falls back to the package name when no such app is installed.
				return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
			} catch (PackageManager.NameNotFoundException e) {
				return packageName;
			}
		}

		static boolean hasUsageAccess(boolean request) {
			Context context = AppHolder.application;
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
					context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
		}
	}

	/**
	 * Mail through the user's mail app.
	 */
	static final class MailUtils {
		static void sendContactMail(String subject, StringBuilder message, Context context) {
			Mailer.sendEmailWithAttachments(subject, message, context);
		}

		static void sendWithAttachments(String subject, StringBuilder message, ArrayList attachments, Context context) {
			// Sends text and file attachments through any app that accepts a multi-part send. A
			// new task is needed because the context is a service, not an activity.
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message.toString());
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	static final class StreamCopier {
		static void copy(InputStream input, OutputStream output) throws IOException {
			StreamUtils.copyStream(input, output);
		}
	}

	/**
	 * Where profiles are exported and shared, and the state the editor keeps for all profiles.
	 */
	static final class ProfileSpec {
		static final String exportDirectoryName = Theme.appDir;
		static final String shareDirectoryName = Theme.shareDir;
		/**
		 * Set by setEditWidgetColor whenever the color is loaded or chosen.
		 */
		static int editWidgetColor;

		/**
		 * Set, the window opens without usage access.
		 */
		static boolean unrestricted;
	}

	/**
	 * The preset layouts, built by ProfileSetup.
	 */
	static final class PresetLayoutBuilder {
		static void buildTouchMouse(KeyMapperService window) {
			ProfileSetup.setupHybridPointer(window);
		}

		static void buildTouchpad(KeyMapperService window) {
			ProfileSetup.setupTouchJoysticks(window);
		}

		static void buildGamepad(KeyMapperService window) {
			ProfileSetup.setupGamepad(window);
		}

		static void buildKeyboard(KeyMapperService window) {
			ProfileSetup.setupKeyMode(window);
		}

		static void buildMouse(KeyMapperService window) {
			ProfileSetup.setupMouse(window);
		}
	}

	/**
	 * The preset names shown before the user's profiles.
	 */
	static final class PresetProfileNames {
		static List list(Context context) {
			List names = new ArrayList<>();
			for (ProfileName preset : ProfileName.values()) {
				if (!preset.isHidden) {
					names.add(preset.getName(context));
				}
			}
			return names;
		}
	}

	/**
	 * Buttons are made by MappingFactory.
	 */
	static final class ComponentFactory {
		static DecoratedButton createButton(String label, int textSize, Decoration style, boolean secondary, int color, boolean icon, Context context) {
			return MappingFactory.createButton(label, textSize, style, secondary, color, icon, context);
		}
	}

	/**
	 * Profiles for an app come from the profile server through ProfileDownloader.
	 */
	static final class ComponentRegistry {
		final void downloadProfile(String packageName, int version, boolean auto, KeyMapperService window, StateListener listener) {
			// The app label is looked up for the download, and auto is passed through unchanged.
			new ProfileDownloader().download(packageName, ProfileFileUtils.getApplicationLabel(packageName, window), auto, window, listener);
		}
	}

	/**
	 * Ticks the window while it is in the foreground.
	 */
	static final class ServiceComponentTouchTask extends TimerTask {
		private final KeyMapperService window;
		private Timer timer;
		private boolean cancelled;

		ServiceComponentTouchTask(KeyMapperService window) {
			this.window = window;
		}

		final void execute() {
			// Each execute creates a new timer that uses the poll delay as both the first delay
			// and the period.
			timer = new Timer();
			timer.schedule(this, Theme.pollDelay, Theme.pollDelay);
		}

		final boolean isCancelled() {
			return cancelled;
		}

		final void cancel(boolean interrupt) {
			// Cancels the task's own timer; the task cannot be scheduled again.
			cancelled = true;
			timer.cancel();
		}

		@Override
		public void run() {
			// Runs on the timer thread, updating the discovery state first and then running the
			// tick.
			window.updateDiscoveryState();
			window.tick();
		}
	}

	/**
	 * Builds the engine with its device managers, as the engine's own service did: the kernel
	 * managers only where root gives access to the input devices. The USB receiver rescans on a
	 * detach, and polling starts at once.
	 */
	final EngineController createEngine() {
		final EngineController engine = new EngineController();
		// The engine's static indexes are set before any manager is made. The B index comes from
		// setup_engine_b_index, 5 by default.
		EngineController.setCIndex(EngineController.getCIndex());
		EngineController.setBIndex(AppSettings.getInt2("setup_engine_b_index", 5));
		EngineController.setKIndex(EngineController.getKIndex());
		// Without root, the kernel and virtual device managers stay null, and the code that uses
		// them checks for null.
		if (RootShell.isRootAvailable(false)) {
			engine.virtualDevices = new VirtualInputSetup(this);
			engine.inputDevices = new KernelDeviceManager();
		}
		engine.bluetoothManager = new BluetoothDeviceManager();
		engine.gamepadManager = new SensorDeviceManager(this);
		engine.usbListener = new NetManager(this);
		engine.touchManager = new ImageDevice(this);
		engine.deviceEventManager = new UsbDeviceMonitor();
		// the receivers that EngineController.shutdown unregisters
		engine.deviceEventManager.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// The permission broadcast returns to the USB monitor's receiver, registered just below.
		engine.deviceEventManager.permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
		UsbDeviceMonitor.getContext().registerReceiver(engine.deviceEventManager.receiver, new IntentFilter("com.android.example.USB_PERMISSION"));
		IntentFilter discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		BluetoothDeviceManager.getContext().registerReceiver(engine.bluetoothManager.stateReceiver, discoveryFilter);
		// Connection, name, bond and pairing events go to the Bluetooth connection receiver.
		IntentFilter connectionFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		for (String action : new String[]{BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED,
				BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, BluetoothDevice.ACTION_NAME_CHANGED,
				BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.ACTION_PAIRING_REQUEST}) {
			connectionFilter.addAction(action);
		}
		BluetoothDeviceManager.getContext().registerReceiver(engine.bluetoothManager.connectionReceiver, connectionFilter);
		engine.mappingStore = new SequencerHolder(engine);
		engine.deviceManager = new InputDeviceDump(this);
		// When a USB device is detached, the engine is told its USB configuration changed.
		engine.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				engine.onUsbConfigurationChanged(false);
			}
		};
		getApplicationContext().registerReceiver(engine.receiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
		// Polling starts here, and EngineBinding.initialize starts it again once setup runs.
		engine.startPolling();
		return engine;
	}

	/**
	 * Binds the controls to the devices through the mapper, which builds a control for every
	 * device the engine reports and turns the devices' events into the controls' actions.
	 * Publishing hands the profile to the engine; an active binding polls the devices.
	 */
	static final class EngineBinding {
		private final KeyMapperService window;
		private final EngineController engine;
		private boolean published;

		EngineBinding(KeyMapperService window, EngineController engine) {
			this.window = window;
			this.engine = engine;
		}

		final void initialize() {
			engine.startPolling();
		}

		final void clearBindings(KeyMapperService window) {
			window.mapper.resetMappings(window);
		}

		final void bindComponents(KeyMapperService window) {
			window.mapper.refreshComponents();
		}

		final void bindStrategies(KeyMapperService window) {
			window.mapper.updateMappings(window);
		}

		final void bindDevices(KeyMapperService window) {
			window.mapper.show(window);
		}

		final void discover(boolean virtual, boolean local, boolean net, boolean bluetooth, boolean sensor, boolean image, boolean usb) {
			// The arguments are in the order virtual, local, net, Bluetooth, sensor, image and
			// USB, and go to the mapper unchanged.
			window.mapper.onModifiers(virtual, local, net, bluetooth, sensor, image, usb);
		}

		/**
		 * Looks again for kernel devices.
		 */
		final void refreshDevices() {
			if (engine.inputDevices != null) {
				engine.inputDevices.scan();
			}
		}

		final boolean isDiscovering() {
			// Reports discovery while the virtual devices, the kernel scan or the NetManager held
			// in usbListener is discovering. Managers left null without root count as not
			// discovering.
			return engine.virtualDevices != null && engine.virtualDevices.discovering
					|| engine.inputDevices != null && engine.inputDevices.scanning
					|| engine.usbListener != null && engine.usbListener.discovering;
		}

		final boolean isProfilePublished() {
			return published;
		}

		final void publish(KeyMapperService window) {
			published = true;
			window.mapper.refreshComponents(); // the controls' actions follow the modes being published
			if (window.overlay != null) {
				// the touch areas' regions (the swipe area selected), shown also for an action that draws on the overlay
				List<NamedRegion> regions = new ArrayList<NamedRegion>();
				for (KeyMapperComponent c : new ArrayList<KeyMapperComponent>(window.mapper.components)) {
					if (c.binding instanceof TouchArea && c.hasResizeHandles()) {
						NamedRegion region = new NamedRegion(c.getName(), c.isEnabled(), c.bounds);
						region.selected = c.swipeEnabled;
						regions.add(region);
					}
				}
				// The overlay also draws when any device's actions include a HatAction. It counts
				// as visible when it draws or when there is any region.
				boolean drawn = false;
				for (List<Control> actions : window.mapper.inputsByDevice.values()) {
					for (Control action : actions) {
						drawn |= action instanceof HatAction;
					}
				}
				window.overlay.updateOverlay(false, drawn, regions, false, window.mapper.getTouchDevice(false));
				window.overlayVisible = drawn || !regions.isEmpty();
			}
			// Every publish ends with the engine set active.
			setActive(true);
		}

		final void unpublish() {
			published = false;
		}

		/**
		 * Active, the engine polls and the monitor pass runs: the devices the profile's controls
		 * are bound to, with the keys those controls take blocked.
		 */
		final void setActive(boolean active) {
			if (active) {
				engine.startPolling();
				// The key codes of every KeyBinding input across all devices are collected for the
				// monitor pass.
				Set<Integer> keys = new HashSet<Integer>();
				for (List<Control> actions : window.mapper.inputsByDevice.values()) {
					for (Control action : actions) {
						if (action.getInput() instanceof KeyBinding) {
							keys.add(((KeyBinding) action.getInput()).code);
						}
					}
				}
				new MonitorCallable(window.mapper, keys).call();
			} else {
				engine.stopDevices();
			}
		}

		final void stop() {
			engine.stopDevices();
		}

		final void destroy() {
			// Only the published mark is reset; stop and the connection's disconnect handle the
			// engine.
			published = false;
		}

		/**
		 * Mapping needs the virtual devices the engine writes to.
		 */
		final boolean canActivate(KeyMapperService window) {
			return engine.isVirtualDevicesReady();
		}

		final void appendDebugInfo(StringBuilder builder) {
			window.mapper.appendDescription(builder);
		}
	}

	/**
	 * Has its own StickCalibrator, separate from the service's stickCalibrator field; register
	 * loads the stored calibration into the control.
	 */
	public static final class AxisRegistry {
		private final StickCalibrator calibrator = new StickCalibrator();

		public final void register(KeyMapperComponent component) {
			calibrator.loadCalibration(component);
		}
	}

	/**
	 * The label shows the control's new state, and the control its position and the views of
	 * its mode.
	 */
	public static final class ComponentUpdater {
		private final KeyMapperService window;

		ComponentUpdater(KeyMapperService window) {
			this.window = window;
		}

		public final void updateComponent(KeyMapperComponent component) {
			// The caption is refreshed at once, and the move and the views follow on the main
			// looper.
			component.updateCaptionButton(window);
			window.postButtonUpdate(component, true);
		}
	}
}
