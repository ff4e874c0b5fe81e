/*
 * Builds and shows a two-page dialog for editing one KeyMapperComponent: page 0 lists the
 * operation modes the component may use, and page 1 holds the controls that tune the chosen mode.
 * showDialog builds the views on the main thread, fills each page-1 control from the component,
 * and stores the widgets in instance fields. applyOperationMode, run at setup and on each mode
 * click, writes the mode's side effects onto the component and shows, hides or disables each
 * page-1 control. It also records in anyComponentVisible whether page 1 has anything to show.
 * saveToComponent copies the widget values back when the dialog is accepted or cancelled. The
 * fields are bound by showDialog, so the other two instance methods assume a dialog has been built
 * first.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrolix.and.keymapper.AppContext;
import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.ListItemView;
import com.torrolix.and.keymapper.domain.engine.device.kernel.VirtualInputSetup;
import com.torrolix.and.keymapper.domain.input.AxisGroup;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.domain.strategy.StrategyCode;
import com.torrolix.and.keymapper.domain.calibration.StickCalibrator;
import com.torrolix.and.keymapper.domain.calibration.CalibrationEditorActionListener;
import com.torrolix.and.keymapper.domain.calibration.CalibrationFocusChangeListener;
import com.torrolix.and.keymapper.domain.calibration.CalibrationApplyListener;
import com.torrolix.and.keymapper.domain.calibration.CalibrationCancelButtonListener;
import com.torrolix.and.keymapper.domain.calibration.CalibrationStartPlaceholderListener;
import com.torrolix.and.keymapper.domain.calibration.CalibrationCancelListener;
import com.torrolix.and.keymapper.domain.calibration.CalibrationStartListener;
import com.torrolix.and.keymapper.domain.calibration.CalibrationViewRefreshTask;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.KeyMapperComponentCalibrationImageButton;
import com.torrolix.and.keymapper.ui.KeyOptions;
import com.torrolix.and.keymapper.ui.SpinnerDialogCallback;
import com.torrolix.and.keymapper.ui.StickModeAdapters;
import com.torrolix.and.keymapper.ui.OperationModeAdapter;
import com.torrolix.and.keymapper.ui.SystemDialogSpinner;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * One instance is reused across dialogs: each showDialog rebinds every widget field to the newly
 * inflated views, so the fields always refer to the most recent dialog.
 */
public class KeyMapperComponentDialog {
    public static final String tag = KeyMapperComponentDialog.class.getSimpleName();
    /**
     * Process-wide guard: showDialog sets it before posting and returns at once while it is true;
     * only the accept button and the cancel listener clear it.
     */
    public static boolean showing = false;
    private ListView operationModeList;
    private SystemDialogSpinner keyCodeSpinner;
    private SeekBar sensitivitySeekBar;
    private SeekBar speedSeekBar;
    private SeekBar repeatSeekBar;
    private SeekBar touchRepositionFixThresholdSeekBar;
    private SeekBar scaleSeekBar;
    private SystemDialogSpinner keyCodeUpSpinner;
    private SystemDialogSpinner keyCodeDownSpinner;
    private SystemDialogSpinner keyCodeLeftSpinner;
    private SystemDialogSpinner keyCodeRightSpinner;
    private SystemDialogSpinner axisXSpinner;
    private SystemDialogSpinner axisYSpinner;
    private Button hardwareButton;
    private Button calibrationButton;
    private CheckBox axisXInvertCheckBox;
    private CheckBox axisYInvertCheckBox;
    private CheckBox axisSwapCheckBox;
    private SystemDialogSpinner orientationModeSpinner;
    /**
     * Recomputed by every applyOperationMode call; while false, the pager is forced back to page 0
     * and showDialog does not open on page 1.
     */
    private boolean anyComponentVisible;
    /**
     * Stays null until Dialogs.showBuilder returns, which happens after all listeners are
     * installed, so every listener checks it before use.
     */
    private AlertDialog dialog;

    /**
     * A null list leaves the spinner's current adapter in place; the same spinner is returned so
     * calls can be chained.
     */
    public static SystemDialogSpinner setSpinnerItems(SystemDialogSpinner spinner, List<String> valueArray, KeyMapperService keyMapperService) {
        if (valueArray != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(keyMapperService, android.R.layout.simple_spinner_dropdown_item, valueArray);
            spinner.setAdapter(adapter);
        }
        return spinner;
    }

    /**
     * Changes the visibility of the view's parent rather than the view, so everything sharing that
     * container appears or disappears together. The argument is returned unchanged even for a null
     * view, so the caller counts it toward anyComponentVisible.
     */
    private static boolean setViewVisible(View view, boolean visible) {
        if (view != null) {
            View parent = (View) view.getParent();
            parent.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return visible;
    }

    /**
     * The view is enabled exactly when visible is true. When it is false, normal decides: true
     * hides the parent and returns false, while false leaves the parent as it is and returns true.
     * Example: with hideDisabled off and a component that has a group, normal is false, so a
     * disabled sensitivity bar stays on screen greyed out and still counts as visible. A null view
     * also returns true.
     */
    private static boolean setViewEnabled(View view, boolean visible, boolean normal) {
        if (view != null) {
            view.setEnabled(visible);
            View parent = (View) view.getParent();
            if (visible) {
                parent.setVisibility(View.VISIBLE);
            } else if (normal) {
                parent.setVisibility(View.GONE);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes nothing for a null sub-component or one without a device, which lets saveToComponent
     * pass the up, down, left and right members without checking them.
     */
    private static void applySpinnerValue(SystemDialogSpinner systemDialogSpinner, KeyMapperComponent component) {
        if (component != null && component.hasDevice()) {
            String text = UiUtil.getViewValue(systemDialogSpinner);
            component.setKeyCode(text);
        }
    }

    /**
     * Gives "displayName: mode" with the mode name localized; it is used for the first title and
     * again after each mode change.
     */
    private static CharSequence buildTitle(KeyMapperComponent component, Context context) {
        return component.displayName + ": " + component.operationMode.getLocalizedName(context);
    }

    /**
     * May be called from any thread, because all view work is posted to the main looper. When
     * showBasic is false and page 1 has a visible control, the dialog opens on page 1.
     */
    public final void showDialog(final KeyMapperComponent component, final boolean showBasic, final KeyMapperService service) {
        if (!showing) {
            showing = true;
            // Android views may only be created and changed on the main thread, so the whole build
            // runs inside a Runnable posted there.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(service);
                    alertDialogBuilder.setTitle(buildTitle(component, service));
                    alertDialogBuilder.setCancelable(true);
                    // Cancelling with back or a touch outside also saves, so the only difference
                    // from Accept is the explicit dismiss here.
                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                            showing = false;
                            saveToComponent(component, service);
                        }
                    });
                    // AlertDialog dismisses on its own after a builder button's listener runs;
                    // this one only clears the guard and saves.
                    alertDialogBuilder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showing = false;
                            saveToComponent(component, service);
                        }
                    });
                    // The empty listener only makes the builder create the neutral button. Its
                    // real handler is attached to the Button after the dialog is shown, which
                    // keeps the dialog open when the button is pressed.
                    alertDialogBuilder.setNeutralButton(R.string.general_toggle_mode_config, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    LayoutInflater inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Both pages are inflated once and kept as finals, so the adapter hands the
                    // pager the same view objects each time and their widgets keep state across
                    // page switches.
                    final View page0 = inflater.inflate(R.layout.block_key_mapper_component_p0, null);
                    final View page1 = inflater.inflate(R.layout.block_key_mapper_component_p1, null);
                    View viewPagerHolder = inflater.inflate(R.layout.block_key_mapper_component, null);
                    alertDialogBuilder.setView(viewPagerHolder);
                    final ViewPager pager = (ViewPager) viewPagerHolder.findViewById(R.id.key_mapper_component_pager);
                    // A fixed two-page adapter: instantiateItem returns the page view itself as
                    // the key, which is why isViewFromObject compares by identity.
                    final PagerAdapter pagerAdapter = new PagerAdapter() {
                        @Override
                        public CharSequence getPageTitle(int position) {
                            return String.valueOf(position);
                        }

                        @Override
                        public int getCount() {
                            // Also used as the modulus when the neutral button cycles pages.
                            return 2;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(View container, int position) {
                            View child = null;
                            // Positions are only ever 0 or 1 because getCount is 2, so child is
                            // never left null.
                            if (position == 0) {
                                child = page0;
                            } else if (position == 1) {
                                child = page1;
                            }
                            ((ViewPager) container).addView(child, 0);
                            return child;
                        }

                        @Override
                        public void destroyItem(View container, int position, Object object) {
                            ((ViewPager) container).removeView((LinearLayout) object);
                        }
                    };
                    pager.setAdapter(pagerAdapter);
                    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {
                        }

                        @Override
                        public void onPageSelected(int pagePosition) {
                            // Page 1 cannot be kept while applyOperationMode found nothing to show
                            // there, whether it was reached by swiping or by the neutral button.
                            if (!anyComponentVisible && pagePosition == 1) {
                                pager.setCurrentItem(0);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });
                    operationModeList = (ListView) page0.findViewById(R.id.keymapper_component_operation_mode);
                    operationModeList.setItemsCanFocus(true);
                    // Single-choice mode is what lets the click listener below read the chosen row
                    // through getCheckedItemPosition.
                    operationModeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    VirtualInputSetup inputSetup;
                    // Without a ready kernel device, inputSetup is null, which turns off every
                    // mode that needs virtual input.
                    if (service.kernelDevice != null && service.kernelDevice.isReady()) {
                        inputSetup = service.kernelDevice.inputSetup;
                    } else {
                        inputSetup = null;
                    }
                    ArrayAdapter<String> componentModeAdapter;
                    // Each of the three mode adapters (button, extended stick, plain stick) is
                    // cached in a static field and built only on first use, unless
                    // DeviceInfo.forceDisabled is true, in which case it is rebuilt on every
                    // dialog. The root check and joystick count are therefore read only when an
                    // adapter is built.
                    if (component.isButton()) {
                        if (StickModeAdapters.buttonModeAdapter == null || DeviceInfo.forceDisabled) {
                            boolean rooted = RootShell.isRootAvailable(false);
                            boolean hasInputSetup = inputSetup != null;
                            // enabledModes is given to the adapter and to every addMode call, and
                            // each call supplies its mode's enabled flag.
                            ArrayList<Boolean> enabledModes = new ArrayList<>();
                            ArrayAdapter modeAdapter = new OperationModeAdapter(service, enabledModes);
                            modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // A joystick count of zero without input setup disables every
                            // joystick, auto-joystick and analog entry below.
                            int joystickCount;
                            if (hasInputSetup) {
                                joystickCount = VirtualInputSetup.getJoystickCount();
                            } else {
                                joystickCount = 0;
                            }
                            // The numbered variants need more joysticks. Example: rooted with
                            // joystickCount 2 enables the base, _1, AUTO, AUTO_1, ANALOG and
                            // ANALOG_1 entries, while the _2 and _3 entries are added but
                            // disabled.
                            StickModeAdapters.addMode(OperationMode.BUTTON_JOYSTICK, rooted && joystickCount > 0, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_JOYSTICK_1, rooted && joystickCount > 1, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_JOYSTICK_2, rooted && joystickCount > 2, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_JOYSTICK_3, rooted && joystickCount > 3, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_JOYSTICK_AUTO, rooted && joystickCount > 0, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_JOYSTICK_AUTO_1, rooted && joystickCount > 1, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_JOYSTICK_AUTO_2, rooted && joystickCount > 2, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_JOYSTICK_AUTO_3, rooted && joystickCount > 3, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_ANALOG, rooted && joystickCount > 0, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_ANALOG_1, rooted && joystickCount > 1, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_ANALOG_2, rooted && joystickCount > 2, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_ANALOG_3, rooted && joystickCount > 3, modeAdapter, enabledModes, service);
                            // Key, function, mute and both disabled modes are always enabled. The
                            // mouse and wheel modes below need root and input setup, and the touch
                            // modes need only root.
                            StickModeAdapters.addMode(OperationMode.BUTTON_KEY, true, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_KEY_AUTO, true, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_MOUSE, rooted && hasInputSetup, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_MOUSE_AUTO, rooted && hasInputSetup, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_WHEEL_POSITIVE, rooted && hasInputSetup, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_WHEEL_NEGATIVE, rooted && hasInputSetup, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_VIRTUAL_POINTER_TOUCH, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_TOUCH, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_TOUCH_AUTO, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_TOUCH_SLIDE, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_TOUCH_SLIDE_SEEKER, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_TOUCH_SWIPE, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_TOUCH_SWIPE_DOUBLE, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_TOUCH_PINCH_IN, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_TOUCH_PINCH_OUT, rooted, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.BUTTON_FUNCTION, true, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.MUTE, true, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.DISABLED_HIDE, true, modeAdapter, enabledModes, service);
                            StickModeAdapters.addMode(OperationMode.DISABLED, true, modeAdapter, enabledModes, service);
                            StickModeAdapters.buttonModeAdapter = modeAdapter;
                        }
                        componentModeAdapter = StickModeAdapters.buttonModeAdapter;
                    } else if (component.isExtendedStick()) {
                        if (StickModeAdapters.extendedStickModeAdapter == null || DeviceInfo.forceDisabled) {
                            StickModeAdapters.extendedStickModeAdapter = StickModeAdapters.createStickModeAdapter(inputSetup, true, service);
                        }
                        componentModeAdapter = StickModeAdapters.extendedStickModeAdapter;
                    } else {
                        if (StickModeAdapters.stickModeAdapter == null || DeviceInfo.forceDisabled) {
                            StickModeAdapters.stickModeAdapter = StickModeAdapters.createStickModeAdapter(inputSetup, false, service);
                        }
                        componentModeAdapter = StickModeAdapters.stickModeAdapter;
                    }
                    operationModeList.setAdapter(componentModeAdapter);

                    hardwareButton = (Button) page1.findViewById(R.id.keymapper_component_hardware);
                    // Only keyboard-binding components get a caption and click handler; their
                    // binding must then be a ListItemView, or the cast fails.
                    if (component.isKeyboardBinding()) {
                        hardwareButton.setText(component.getCaption());
                        final ListItemView listItemView = (ListItemView) component.binding;
                        hardwareButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                listItemView.bindView(component, hardwareButton, service);
                            }
                        });
                    }
                    axisXSpinner = (SystemDialogSpinner) page1.findViewById(R.id.keymapper_component_axis_x);
                    // The axis spinners are set up only for components with a touch id or extra
                    // id. The chosen X and Y axis names live in tooltip and summary, and
                    // saveToComponent writes them back there.
                    if (component.hasTouchId()) {
                        setupAxisSpinner(axisXSpinner, component, component.touchId, service);
                        UiUtil.setViewValueText(axisXSpinner, component.tooltip);
                    }
                    axisYSpinner = (SystemDialogSpinner) page1.findViewById(R.id.keymapper_component_axis_y);
                    if (component.hasExtraId()) {
                        setupAxisSpinner(axisYSpinner, component, component.extraId, service);
                        UiUtil.setViewValueText(axisYSpinner, component.summary);
                    }
                    keyCodeSpinner = (SystemDialogSpinner) page1.findViewById(R.id.keymapper_component_key_code);
                    // setupKeySpinner first shows the device's key code, and the next line
                    // replaces that with the component's stored keyCode.
                    if (component.hasDevice()) {
                        setupKeySpinner(keyCodeSpinner, component, component.device, service);
                        UiUtil.setViewValueText(keyCodeSpinner, component.keyCode);
                    }
                    keyCodeUpSpinner = (SystemDialogSpinner) page1.findViewById(R.id.keymapper_component_key_code_up);
                    // Each direction is a separate sub-component with its own device and keyCode;
                    // a null or device-less direction keeps its spinner unconfigured.
                    if (component.up != null && component.up.hasDevice()) {
                        setupKeySpinner(keyCodeUpSpinner, component, component.up.device, service);
                        UiUtil.setViewValueText(keyCodeUpSpinner, component.up.keyCode);
                    }
                    keyCodeDownSpinner = (SystemDialogSpinner) page1.findViewById(R.id.keymapper_component_key_code_down);
                    if (component.down != null && component.down.hasDevice()) {
                        setupKeySpinner(keyCodeDownSpinner, component, component.down.device, service);
                        UiUtil.setViewValueText(keyCodeDownSpinner, component.down.keyCode);
                    }
                    keyCodeLeftSpinner = (SystemDialogSpinner) page1.findViewById(R.id.keymapper_component_key_code_left);
                    if (component.left != null && component.left.hasDevice()) {
                        setupKeySpinner(keyCodeLeftSpinner, component, component.left.device, service);
                        UiUtil.setViewValueText(keyCodeLeftSpinner, component.left.keyCode);
                    }
                    keyCodeRightSpinner = (SystemDialogSpinner) page1.findViewById(R.id.keymapper_component_key_code_right);
                    if (component.right != null && component.right.hasDevice()) {
                        setupKeySpinner(keyCodeRightSpinner, component, component.right.device, service);
                        UiUtil.setViewValueText(keyCodeRightSpinner, component.right.keyCode);
                    }
                    sensitivitySeekBar = (SeekBar) page1.findViewById(R.id.keymapper_component_sensitivity);
                    if (component.hasGroup()) {
                        // Progress maps one to one onto padding, capped at
                        // AppContext.defaultSensitivity.
                        sensitivitySeekBar.setMax(AppContext.defaultSensitivity);
                        UiUtil.setViewValueInteger(sensitivitySeekBar, component.padding);
                    }
                    speedSeekBar = (SeekBar) page1.findViewById(R.id.keymapper_component_speed);
                    if (component.hasMinValue()) {
                        // Speed is stored in cornerSize and ranges from 0 to 50.
                        speedSeekBar.setMax(50);
                        UiUtil.setViewValueInteger(speedSeekBar, component.cornerSize);
                    }
                    touchRepositionFixThresholdSeekBar = (SeekBar) page1.findViewById(R.id.keymapper_component_touch_reposition_fix_threshold);
                    if (component.hasRangeEnd()) {
                        // The threshold is stored in deadZone and capped at
                        // AppContext.maxSensitivity.
                        touchRepositionFixThresholdSeekBar.setMax(AppContext.maxSensitivity);
                        UiUtil.setViewValueInteger(touchRepositionFixThresholdSeekBar, component.deadZone);
                    }
                    repeatSeekBar = (SeekBar) page1.findViewById(R.id.keymapper_component_repeat);
                    if (component.hasMaxValue()) {
                        repeatSeekBar.setMax(100);
                        // The bar is inverted against opacity. Example: opacity 30 shows progress
                        // 70, and saveToComponent maps progress 80 back to opacity 20.
                        UiUtil.setViewValueInteger(repeatSeekBar, 100 - component.opacity);
                    }
                    scaleSeekBar = (SeekBar) page1.findViewById(R.id.keymapper_component_scale);
                    if (component.stick) {
                        // Progress is the view width minus a half-layer offset. Example: layer 20
                        // at density 2 gives max dpToPx(90) = 180 px and offset dpToPx(10) = 20
                        // px, so a 100 px wide view shows progress 80. Widths therefore span 0.5
                        // to 5 layers in dp.
                        int scaleMax = (int) UiUtil.dpToPx(5.0 * component.layer - 0.5 * component.layer, service);
                        scaleSeekBar.setMax(scaleMax);
                        int scaleMin = (int) UiUtil.dpToPx((double) (component.layer - 0.5 * component.layer), service);
                        // The cast assumes the component view sits in an AbsoluteLayout; with no
                        // layout params yet, the progress is left at its default.
                        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) component.view.getLayoutParams();
                        if (layoutParams != null) UiUtil.setViewValueInteger(scaleSeekBar, layoutParams.width - scaleMin);
                    }
                    // The listener is installed for every component, but onProgressChanged only
                    // resizes sticks.
                    scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The dialog is hidden for the whole drag and shown again on release,
                            // so the component being resized stays uncovered while its size
                            // changes.
                            if (dialog != null) dialog.show();
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                            if (dialog != null) dialog.hide();
                        }

                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            try {
                                if (component.stick) {
                                    // This adds back the offset subtracted at setup, so the resize
                                    // is live and square. Example: progress 80 plus 20 px gives
                                    // 100 x 100 px. Any exception from the resize is dropped, so a
                                    // failed resize leaves the dialog open.
                                    int size = (int) (i + UiUtil.dpToPx((float) (component.layer * 0.5), service));
                                    service.resizeComponent(component, size, size);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    axisXInvertCheckBox = (CheckBox) page1.findViewById(R.id.keymapper_component_axis_x_invert);
                    axisYInvertCheckBox = (CheckBox) page1.findViewById(R.id.keymapper_component_axis_y_invert);
                    axisSwapCheckBox = (CheckBox) page1.findViewById(R.id.keymapper_component_axis_swap);
                    // Each checkbox is preloaded only when its capability flag is set: toggled for
                    // reversedAxis, passive for sticky, autoRepeat for holdToRepeat.
                    // saveToComponent uses the same pairs.
                    if (component.toggled) axisXInvertCheckBox.setChecked(component.reversedAxis);
                    if (component.passive) axisYInvertCheckBox.setChecked(component.sticky);
                    if (component.autoRepeat) axisSwapCheckBox.setChecked(component.holdToRepeat);
                    orientationModeSpinner = (SystemDialogSpinner) page1.findViewById(R.id.keymapper_component_orientation_mode);
                    // Only AxisGroup bindings use the orientation spinner; its value is stored in
                    // styleName.
                    if (component.binding instanceof AxisGroup) {
                        // The three-entry name list is created once in a static field; the
                        // assignment inside parentheses creates the list and adds the first name
                        // in one statement.
                        if (KeyOptions.orientationModeNames == null || DeviceInfo.forceDisabled) {
                            (KeyOptions.orientationModeNames = new ArrayList<>()).add("AUTO");
                            KeyOptions.orientationModeNames.add("WHEEL");
                            KeyOptions.orientationModeNames.add("AIR");
                        }
                        setSpinnerItems(orientationModeSpinner, KeyOptions.orientationModeNames, service);
                        UiUtil.setViewValueText(orientationModeSpinner, component.styleName);
                    }
                    calibrationButton = (Button) page1.findViewById(R.id.keymapper_component_calibration);
                    calibrationButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The button does nothing unless the component's ignoreInput flag is
                            // set. A disabled feature flag opens the support dialog instead, and
                            // the static calibrating flag stops a second calibration dialog from
                            // opening while one is running.
                            if (component.ignoreInput) {
                                StickCalibrator calibrator = service.stickCalibrator;
                                if (!AppSettings.isFeatureEnabled("product_tincorekeymapper_stick_calibrate")) {
                                    SupportDialog.show("product_tincorekeymapper_stick_calibrate", null, service);
                                    return;
                                }
                                if (!StickCalibrator.calibrating) {
                                    StickCalibrator.calibrating = true;
                                    calibrator.cancelled = true;
                                    AlertDialog.Builder calibrationBuilder = new AlertDialog.Builder(service.overlayView.getContext());
                                    String name = component.name;
                                    // "group.AXIS_NAME.part" becomes "AXIS NAME : part"
                                    String caption = name.substring(name.indexOf(".") + 1).replace("_", " ").replace(".", " : ");
                                    calibrationBuilder.setTitle(service.getResources()
                                            .getString(R.string.setup_calibration_title) + " " + caption);
                                    calibrationBuilder.setCancelable(false);
                                    View calibrationView = service.inflater.inflate(R.layout.block_stick_calibration_axis, null);
                                    calibrationBuilder.setView(calibrationView);
                                    calibrationView.findViewById(R.id.header);
                                    // The twelve inputs are found by tag from a low/high, min/max
                                    // grid over x, y and z. The z row supplies the three tilt
                                    // fields and the sensitivity field. The layout must contain
                                    // every tag, or the listener calls below throw on null.
                                    calibrator.statusView = (TextView) calibrationView.findViewWithTag("message");
                                    calibrator.calibrationView = (KeyMapperComponentCalibrationImageButton) calibrationView.findViewById(R.id.representation);
                                    calibrator.xMinField = (EditText) calibrationView.findViewWithTag("field_low_min_x");
                                    calibrator.xCenterLowField = (EditText) calibrationView.findViewWithTag("field_low_max_x");
                                    calibrator.xCenterHighField = (EditText) calibrationView.findViewWithTag("field_high_min_x");
                                    calibrator.xMaxField = (EditText) calibrationView.findViewWithTag("field_high_max_x");
                                    calibrator.yMinField = (EditText) calibrationView.findViewWithTag("field_low_min_y");
                                    calibrator.yCenterLowField = (EditText) calibrationView.findViewWithTag("field_low_max_y");
                                    calibrator.yCenterHighField = (EditText) calibrationView.findViewWithTag("field_high_min_y");
                                    calibrator.yMaxField = (EditText) calibrationView.findViewWithTag("field_high_max_y");
                                    calibrator.xTiltField = (EditText) calibrationView.findViewWithTag("field_low_min_z");
                                    calibrator.yTiltField = (EditText) calibrationView.findViewWithTag("field_low_max_z");
                                    calibrator.zTiltField = (EditText) calibrationView.findViewWithTag("field_high_min_z");
                                    calibrator.sensitivityField = (EditText) calibrationView.findViewWithTag("field_high_max_z");
                                    // One editor-action listener and one focus listener are shared
                                    // by all twelve fields.
                                    CalibrationEditorActionListener editorActionListener = new CalibrationEditorActionListener(calibrator);
                                    CalibrationFocusChangeListener focusChangeListener = new CalibrationFocusChangeListener(calibrator);
                                    calibrator.xMinField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.xCenterLowField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.xCenterHighField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.xMaxField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.yMinField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.yCenterLowField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.yCenterHighField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.yMaxField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.xTiltField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.yTiltField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.zTiltField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.sensitivityField.setOnFocusChangeListener(focusChangeListener);
                                    calibrator.xMinField.setOnEditorActionListener(editorActionListener);
                                    calibrator.xCenterLowField.setOnEditorActionListener(editorActionListener);
                                    calibrator.xCenterHighField.setOnEditorActionListener(editorActionListener);
                                    calibrator.xMaxField.setOnEditorActionListener(editorActionListener);
                                    calibrator.yMinField.setOnEditorActionListener(editorActionListener);
                                    calibrator.yCenterLowField.setOnEditorActionListener(editorActionListener);
                                    calibrator.yCenterHighField.setOnEditorActionListener(editorActionListener);
                                    calibrator.yMaxField.setOnEditorActionListener(editorActionListener);
                                    calibrator.xTiltField.setOnEditorActionListener(editorActionListener);
                                    calibrator.yTiltField.setOnEditorActionListener(editorActionListener);
                                    calibrator.zTiltField.setOnEditorActionListener(editorActionListener);
                                    calibrator.sensitivityField.setOnEditorActionListener(editorActionListener);
                                    UiUtil.focusEditText(calibrator.xTiltField);
                                    // The neutral button here is only a placeholder; after the
                                    // dialog is shown, CalibrationStartListener is attached
                                    // straight to the Button, so pressing Start does not close the
                                    // dialog.
                                    calibrationBuilder.setPositiveButton(R.string.general_apply, new CalibrationApplyListener(calibrator, service, component));
                                    calibrationBuilder.setNegativeButton(R.string.general_cancel, new CalibrationCancelButtonListener(calibrator, service));
                                    calibrationBuilder.setNeutralButton(R.string.setup_calibration_start, new CalibrationStartPlaceholderListener(calibrator));
                                    calibrationBuilder.setOnCancelListener(new CalibrationCancelListener(calibrator, service));
                                    // Set before the dialog appears, so the service treats
                                    // calibration as running from this point.
                                    service.calibrationActive = true;
                                    AlertDialog calibrationDialog = calibrationBuilder.create();
                                    // The dialog must be shown before getButton below, because
                                    // AlertDialog creates its buttons only when the dialog is
                                    // created on show.
                                    Dialogs.showDialog(calibrationDialog, true);
                                    calibrator.showMessage(service.getResources().getString(R.string.setup_calibration_message));
                                    // The arguments are positional: auxCode1 to auxCode9 in order,
                                    // then auxCode12, auxCode11 and auxCode10, then the binding.
                                    // Changing this order changes which stored value appears in
                                    // which field.
                                    calibrator.displayCalibrationValues(component.auxCode1, component.auxCode2,
                                            component.auxCode3, component.auxCode4,
                                            component.auxCode5, component.auxCode6,
                                            component.auxCode7, component.auxCode8,
                                            component.auxCode9, component.auxCode12,
                                            component.auxCode11, component.auxCode10, component.binding);
                                    Button startButton = calibrationDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                    startButton.setOnClickListener(new CalibrationStartListener(calibrator, component, calibrationDialog, service));
                                    startButton.requestFocus();
                                    startButton.requestFocusFromTouch();
                                    // A new Timer is stored on the calibrator each time, so the
                                    // other calibration listeners can reach it. The refresh task
                                    // runs on the Timer's own background thread, first after
                                    // sampleDelay and then every sampleDelay.
                                    calibrator.setFieldsEnabled(true);
                                    calibrator.calibrationTimer = new Timer();
                                    calibrator.calibrationTimer.schedule(new CalibrationViewRefreshTask(calibrator, component), calibrator.sampleDelay, calibrator.sampleDelay);
                                }
                            }
                        }
                    });
                    // The current mode is selected in the list by its localized name, the same
                    // text the click listener maps back to a mode.
                    UiUtil.setViewValueText(operationModeList, component.operationMode.getLocalizedName(service));
                    operationModeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            // In single-choice mode the checked position is updated before this
                            // listener runs, so it matches the clicked row.
                            int checkedItemPosition = operationModeList.getCheckedItemPosition();
                            String text = String.valueOf(adapterView.getAdapter().getItem(checkedItemPosition));
                            if (!text.equals("")) {
                                // The lookup searches stick modes when the component is a stick or
                                // has a parent.
                                OperationMode operationMode = OperationMode.findByLocalizedName(text, component.stick || component.hasParent(), service);
                                // Clicking the mode that is already set does nothing.
                                if (!operationMode.equals(component.operationMode)) {
                                    // When leaving DISABLED, a component that is not shown is
                                    // first centered, so it appears on screen once it is
                                    // reactivated.
                                    if (OperationMode.DISABLED.equals(component.operationMode) && !component.isShownRecursive()) {
                                        service.centerComponent(component);
                                    }
                                    component.operationMode = operationMode;
                                    if (dialog != null) dialog.setTitle(buildTitle(component, service));
                                    applyOperationMode(component, operationMode, service);
                                }
                            }
                        }
                    });
                    // This must run before the next line, because it computes the
                    // anyComponentVisible value that decides which page the dialog opens on.
                    applyOperationMode(component, component.operationMode, service);

                    if (!showBasic && anyComponentVisible) pager.setCurrentItem(1);
                    dialog = Dialogs.showBuilder(alertDialogBuilder, true);
                    // Replacing the Button's own listener bypasses the dialog's dismiss-on-click,
                    // so the neutral button only switches pages.
                    Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    neutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cycles 0, 1, 0; landing on page 1 with nothing visible is undone by
                            // onPageSelected.
                            pager.setCurrentItem((pager.getCurrentItem() + 1) % pagerAdapter.getCount());
                        }
                    });

                }
            });
        }
    }

    /**
     * Runs in a fixed order: first the active and layout flags, then the mode-kind flags, then the
     * control visibility, then key code and axis defaults, and last the refresh.
     */
    private void applyOperationMode(KeyMapperComponent component, OperationMode operationMode, KeyMapperService service) {
        // When true (the default), controls the mode cannot use are removed. When false, controls
        // the component supports stay on screen but disabled.
        boolean hideDisabled = AppSettings.getBoolean("setup_hide_disabled_components", true);
        boolean adjustLayout = true;
        // DISABLED_HIDE is handled as DISABLED that also deactivates the component and skips the
        // layout adjustment. Only the local variable changes; component.operationMode keeps
        // DISABLED_HIDE.
        if (operationMode == OperationMode.DISABLED_HIDE) {
            operationMode = OperationMode.DISABLED;
            component.active = false;
            adjustLayout = false;
        }
        // Child components set their parent as the layout root; root components set themselves.
        service.layout.setRoot(component.isRoot() ? component : component.parent);
        // Example traces: DISABLED_HIDE on an active component ends inactive with adjustLayout
        // false. Plain DISABLED on an active component keeps it active with adjustLayout true.
        // BUTTON_KEY on an inactive component reactivates it with adjustLayout true.
        if (!component.active) {
            if (!OperationMode.DISABLED.equals(operationMode)) {
                component.active = true;
                adjustLayout = true;
            } else {
                adjustLayout = false;
            }
        }
        KeyMapperService.applyComponentFlag(adjustLayout, component);
        boolean disabled = OperationMode.DISABLED.equals(operationMode);
        service.updateButtonStates(component, operationMode);
        boolean hasDevice = false;
        boolean analog = false;
        boolean key = false;
        boolean mouse = false;
        boolean stickMouse = false;
        boolean wheel = false;
        boolean touchSlide = false;
        boolean touchSwipe = false;
        boolean touchPad = false;
        boolean pointer = false;
        boolean hybridPointer = false;
        boolean hasPairedKey = false;
        // Only these auto modes enable the repeat bar.
        boolean auto = OperationMode.BUTTON_JOYSTICK_AUTO.equals(operationMode) ||
                OperationMode.BUTTON_JOYSTICK_AUTO_1.equals(operationMode) ||
                OperationMode.BUTTON_JOYSTICK_AUTO_2.equals(operationMode) ||
                OperationMode.BUTTON_JOYSTICK_AUTO_3.equals(operationMode) ||
                OperationMode.BUTTON_KEY_AUTO.equals(operationMode) ||
                OperationMode.BUTTON_MOUSE_AUTO.equals(operationMode) ||
                OperationMode.BUTTON_TOUCH_AUTO.equals(operationMode);
        // Function mode decides the key code check below.
        boolean special = OperationMode.BUTTON_FUNCTION.equals(operationMode);
        boolean joystick;
        // Buttons and sticks fill different flags. For sticks, analog and joystick both come from
        // isJoystickStick, and hasDevice stays false, so the main key spinner is never enabled for
        // a stick. All four direction spinners depend on the up member alone.
        if (component.isButton()) {
            analog = operationMode.isAnalogButton();
            joystick = operationMode.isJoystickButton();
            key = operationMode.isKeyButton();
            mouse = operationMode.isMouseButton();
            wheel = operationMode.isWheelButton();
            touchSlide = OperationMode.isSlideTouch(operationMode);
            touchSwipe = OperationMode.isSwipeTouch(operationMode);
            hasDevice = component.hasDevice();
        } else {
            analog = operationMode.isJoystickStick();
            joystick = operationMode.isJoystickStick();
            key = operationMode.isDpadStick();
            stickMouse = operationMode.equals(OperationMode.STICK_MOUSE);
            wheel = operationMode.equals(OperationMode.STICK_WHEEL);
            touchSwipe = operationMode.equals(OperationMode.STICK_TOUCH_SWIPE);
            touchPad = operationMode.equals(OperationMode.STICK_TOUCH_PAD);
            pointer = OperationMode.isPointer(operationMode);
            hybridPointer = operationMode.equals(OperationMode.STICK_HYBRID_POINTER);
            hasPairedKey = component.up != null && component.up.hasDevice();
        }
        // Each call sits on the left of ||, so every control is updated even after one has already
        // made anyComponentVisible true.
        anyComponentVisible = false;
        anyComponentVisible = setViewEnabled(sensitivitySeekBar, component.hasGroup() && (pointer || hybridPointer || stickMouse), hideDisabled || !component.hasGroup()) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(speedSeekBar, (component.hasMinValue() && (pointer || touchSlide)), hideDisabled || !component.hasMinValue()) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(repeatSeekBar, (component.hasMaxValue() && auto), hideDisabled || !component.hasMaxValue()) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(touchRepositionFixThresholdSeekBar, component.hasRangeEnd() && (touchSwipe || touchPad || pointer), hideDisabled || !component.hasRangeEnd()) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(scaleSeekBar, component.stick && touchPad, hideDisabled || !component.stick) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(keyCodeSpinner, hasDevice && (key || joystick || mouse), hideDisabled || !hasDevice) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(keyCodeUpSpinner, hasPairedKey && key, hideDisabled || !hasPairedKey) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(keyCodeDownSpinner, hasPairedKey && key, hideDisabled || !hasPairedKey) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(keyCodeLeftSpinner, hasPairedKey && key, hideDisabled || !hasPairedKey) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(keyCodeRightSpinner, hasPairedKey && key, hideDisabled || !hasPairedKey) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(axisXSpinner, component.hasTouchId() && service.advancedMode && (analog || wheel), hideDisabled || !component.hasTouchId()) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(axisYSpinner, component.hasExtraId() && service.advancedMode && (analog || wheel), hideDisabled || !component.hasExtraId()) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(axisXInvertCheckBox, component.toggled && service.advancedMode && !disabled, hideDisabled || !component.toggled) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(axisYInvertCheckBox, component.passive && service.advancedMode && !disabled, hideDisabled || !component.passive) || anyComponentVisible;
        anyComponentVisible = setViewEnabled(axisSwapCheckBox, component.autoRepeat && service.advancedMode && !disabled, hideDisabled || !component.autoRepeat) || anyComponentVisible;
        // These three are only shown or hidden and never disabled, and each one counts as visible
        // whenever its condition holds.
        anyComponentVisible = setViewVisible(hardwareButton, component.isKeyboardBinding()) || anyComponentVisible;
        anyComponentVisible = setViewVisible(orientationModeSpinner, component.binding instanceof AxisGroup && (!disabled && service.advancedMode)) || anyComponentVisible;
        anyComponentVisible = setViewVisible(calibrationButton, component.ignoreInput) || anyComponentVisible;
        // The checks run in order: function, joystick, mouse, key. If the stored key code is not
        // in the new mode's list, the device's own name is used when listed, otherwise a fixed
        // default. Example: switching to mouse mode with a code outside the secondary action names
        // and an unlisted device name gives BTN_MOUSE.
        if (component.hasDevice()) {
            if (special) {
                // The first special key name is the fallback, so that list must not be empty.
                ensureValidKeyCode(component, KeyOptions.getSpecialKeyNames(), KeyOptions.getSpecialKeyNames().get(0));
            } else if (joystick) {
                ensureValidKeyCode(component, KeyOptions.getMappingTargetNames(), KeyCode.BTN_A.toString());
            } else if (mouse) {
                ensureValidKeyCode(component, KeyOptions.getSecondaryActionNames(), KeyCode.BTN_MOUSE.toString());
            } else if (key) {
                ensureValidKeyCode(component, KeyOptions.getActionNames(), KeyCode.SPACE.toString());
            }
        }
        // The X axis must match the mode kind: wheel modes need a type name and fall back to
        // labelText, while analog modes need a mode name and fall back to touchId. The spinner is
        // updated too, so saving later does not write the old value back.
        if (component.hasTouchId()) {
            if (wheel) {
                if (!KeyOptions.getTypeNames().contains(component.tooltip)) {
                    component.tooltip = component.labelText;
                    UiUtil.setViewValueText(axisXSpinner, component.tooltip);
                }
            } else if (analog) {
                if (!KeyOptions.getModeNames().contains(component.tooltip)) {
                    component.tooltip = component.touchId;
                    UiUtil.setViewValueText(axisXSpinner, component.tooltip);
                }
            }
        }
        // The Y axis follows the same rule, using summary, hintText and extraId.
        if (component.hasExtraId()) {
            if (wheel) {
                if (!KeyOptions.getTypeNames().contains(component.summary)) {
                    component.summary = component.hintText;
                    UiUtil.setViewValueText(axisYSpinner, component.summary);
                }
            } else if (analog) {
                if (!KeyOptions.getModeNames().contains(component.summary)) {
                    component.summary = component.extraId;
                    UiUtil.setViewValueText(axisYSpinner, component.summary);
                }
            }
        }

        StrategyCode clickMode = component.clickMode;
        // Hint, layout and component view are refreshed last, after every flag and value above has
        // been written.
        service.updateInteractionHint();
        service.layout.requestLayout();
        component.refresh(service);
    }

    /**
     * Only the main key code is corrected, and the result is shown in keyCodeSpinner. Callers
     * check hasDevice first, because device.toString() is called here.
     */
    private void ensureValidKeyCode(KeyMapperComponent component, List<String> names, String name) {
        if (!names.contains(component.keyCode)) {
            component.setKeyCode(names.contains(component.device.toString()) ? component.device.toString() : name);
            UiUtil.setViewValueText(keyCodeSpinner, component.keyCode);
        }
    }

    /**
     * The spinner's adapter always holds the full combined name list, while the picker shows only
     * the mode's subset from getItems. The two callbacks below convert between the two index
     * spaces. The subset is chosen when the picker opens, so it follows mode changes made in this
     * dialog.
     */
    public final SystemDialogSpinner setupAxisSpinner(SystemDialogSpinner systemDialogSpinner, final KeyMapperComponent keyMapperComponent, String valueText, final KeyMapperService keyMapperService) {
        systemDialogSpinner.titleResId = R.string.key_mapper_component_axis_dialog_title;
        systemDialogSpinner.callback = new SpinnerDialogCallback() {
            @Override
            public CharSequence[] getItems(CharSequence[] names) {
                CharSequence[] nameArray;
                OperationMode mode = keyMapperComponent.operationMode;
                // Numbered analog and joystick modes pick the axis names of the matching joystick,
                // from 0 to 3.
                if (mode.equals(OperationMode.BUTTON_ANALOG) || mode.equals(OperationMode.STICK_JOYSTICK)) {
                    nameArray = keyMapperService.mapper.getAxisNames(0);
                } else if (mode.equals(OperationMode.BUTTON_ANALOG_1) || mode.equals(OperationMode.STICK_JOYSTICK_1)) {
                    nameArray = keyMapperService.mapper.getAxisNames(1);
                } else if (mode.equals(OperationMode.BUTTON_ANALOG_2) || mode.equals(OperationMode.STICK_JOYSTICK_2)) {
                    nameArray = keyMapperService.mapper.getAxisNames(2);
                } else if (mode.equals(OperationMode.BUTTON_ANALOG_3) || mode.equals(OperationMode.STICK_JOYSTICK_3)) {
                    nameArray = keyMapperService.mapper.getAxisNames(3);
                } else if (mode.equals(OperationMode.BUTTON_WHEEL_NEGATIVE) || mode.equals(OperationMode.BUTTON_WHEEL_POSITIVE) || mode.equals(OperationMode.STICK_WHEEL)) {
                    // The wheel list is built once from the type names and cached in KeyOptions
                    // unless DeviceInfo.forceDisabled is true.
                    if (KeyOptions.secondaryNameArray == null || DeviceInfo.forceDisabled) {
                        KeyOptions.secondaryNameArray = KeyOptions.getTypeNames().toArray(new String[KeyOptions.getTypeNames().size()]);
                    }
                    nameArray = KeyOptions.secondaryNameArray;
                } else {
                    nameArray = KeyOptions.getModeNameArray();
                }
                return nameArray;
            }

            @Override
            public void onItemSelected(int keyIndex, CharSequence[] names, SystemDialogSpinner systemDialogSpinner) {
                String name = (String) names[keyIndex];
                OperationMode mode = keyMapperComponent.operationMode;
                // This maps the picked subset entry to its index in the combined list, or to 0 if
                // it is missing. Example: combined [A, B, C, D] with subset [C, D]; picking index
                // 1 ("D") selects combined position 3.
                keyIndex = Math.max(0, KeyOptions.getCombinedNames().indexOf(name));
                systemDialogSpinner.setSelection(keyIndex);
            }

            @Override
            public int getSelectedIndex(CharSequence[] nameArray, SystemDialogSpinner systemDialogSpinner) {
                int position = systemDialogSpinner.getSelectedItemPosition();
                OperationMode mode = keyMapperComponent.operationMode;
                String selectedValue = (String) KeyOptions.getCombinedNames().get(position);
                // The search runs from the end, so the last match wins and an absent value gives
                // 0. Example: spinner position 3 is "D", which is found at subset index 1.
                for (int i = nameArray.length - 1; i >= 0; i--) {
                    if (selectedValue.equals(nameArray[i])) return i;
                }
                return 0;
            }
        };
        systemDialogSpinner.setAdapter(new ArrayAdapter<String>(keyMapperService, android.R.layout.simple_spinner_dropdown_item, KeyOptions.getCombinedNames()));
        UiUtil.setViewValueText(systemDialogSpinner, valueText);
        return systemDialogSpinner;
    }

    /**
     * Works like setupAxisSpinner, but the adapter always holds every action name and the picker
     * shows a mode-specific subset. The initial text is the given key code.
     */
    public final SystemDialogSpinner setupKeySpinner(SystemDialogSpinner systemDialogSpinner, final KeyMapperComponent keyMapperComponent, KeyCode keyCode, final KeyMapperService keyMapperService) {
        systemDialogSpinner.titleResId = R.string.key_mapper_component_key_dialog_title;
        systemDialogSpinner.callback = new SpinnerDialogCallback() {
            @Override
            public CharSequence[] getItems(CharSequence[] nameArray) {
                CharSequence[] nameArray2;
                OperationMode mode = keyMapperComponent.operationMode;
                // The mouse and function subsets are built once and cached in KeyOptions unless
                // DeviceInfo.forceDisabled is true; the joystick subsets come from the mapper by
                // joystick index.
                if (mode.equals(OperationMode.BUTTON_MOUSE) || mode.equals(OperationMode.BUTTON_MOUSE_AUTO)) {
                    if (KeyOptions.modeNameArray == null || DeviceInfo.forceDisabled) {
                        KeyOptions.modeNameArray = KeyOptions.getSecondaryActionNames().toArray(new String[KeyOptions.getSecondaryActionNames().size()]);
                    }
                    nameArray2 = KeyOptions.modeNameArray;
                } else if (mode.equals(OperationMode.BUTTON_JOYSTICK) || mode.equals(OperationMode.BUTTON_JOYSTICK_AUTO) || mode.equals(OperationMode.STICK_DPAD)) {
                    nameArray2 = keyMapperService.mapper.getJoystickNames(0);
                } else if (mode.equals(OperationMode.BUTTON_JOYSTICK_1) || mode.equals(OperationMode.BUTTON_JOYSTICK_AUTO_1) || mode.equals(OperationMode.STICK_DPAD_1)) {
                    nameArray2 = keyMapperService.mapper.getJoystickNames(1);
                } else if (mode.equals(OperationMode.BUTTON_JOYSTICK_2) || mode.equals(OperationMode.BUTTON_JOYSTICK_AUTO_2) || mode.equals(OperationMode.STICK_DPAD_2)) {
                    nameArray2 = keyMapperService.mapper.getJoystickNames(2);
                } else if (mode.equals(OperationMode.BUTTON_JOYSTICK_3) || mode.equals(OperationMode.BUTTON_JOYSTICK_AUTO_3) || mode.equals(OperationMode.STICK_DPAD_3)) {
                    nameArray2 = keyMapperService.mapper.getJoystickNames(3);
                } else if (mode.equals(OperationMode.BUTTON_KEY) || mode.equals(OperationMode.BUTTON_KEY_AUTO)) {
                    nameArray2 = KeyOptions.getActionNameArray();
                } else if (mode.equals(OperationMode.STICK_KEY)) {
                    nameArray2 = KeyOptions.getActionNameArray();
                } else if (mode.equals(OperationMode.BUTTON_FUNCTION)) {
                    if (KeyOptions.actionNameArrayB == null || DeviceInfo.forceDisabled) {
                        KeyOptions.actionNameArrayB = KeyOptions.getSpecialKeyNames().toArray(new String[KeyOptions.getSpecialKeyNames().size()]);
                    }
                    nameArray2 = KeyOptions.actionNameArrayB;
                } else {
                    if (KeyOptions.actionNameArray == null || DeviceInfo.forceDisabled) {
                        KeyOptions.actionNameArray = KeyOptions.getAllActionNames().toArray(new String[KeyOptions.getAllActionNames().size()]);
                    }
                    nameArray2 = KeyOptions.actionNameArray;
                }
                return nameArray2;
            }

            @Override
            public void onItemSelected(int flags, CharSequence[] chars, SystemDialogSpinner systemDialogSpinner) {
                String name = (String) chars[flags];
                // The incoming index is reused for the result: the picked name's position in the
                // full list, or 0 when it is missing.
                flags = Math.max(0, KeyOptions.getAllActionNames().indexOf(name));
                systemDialogSpinner.setSelection(flags);
                return;
            }

            @Override
            public int getSelectedIndex(CharSequence[] charSequences, SystemDialogSpinner systemDialogSpinner) {
                int selectedPosition = systemDialogSpinner.getSelectedItemPosition();
                // The spinner position is turned back into a name and then searched for in the
                // shown subset from the end; if it is absent, the first entry is used.
                String selection = (String) KeyOptions.getAllActionNames().get(selectedPosition);
                for (int position = charSequences.length - 1; position >= 0; position--) {
                    if (selection.equals(charSequences[position])) return position;
                }
                return 0;
            }
        };
        systemDialogSpinner.setAdapter(new ArrayAdapter<String>(keyMapperService, android.R.layout.simple_spinner_dropdown_item, KeyOptions.getAllActionNames()));
        UiUtil.setViewValueText(systemDialogSpinner, String.valueOf(keyCode));
        return systemDialogSpinner;
    }

    /**
     * Called on accept and on cancel. Each value is read only when the component has the
     * capability its widget was set up for, using the same conditions as showDialog. The operation
     * mode is not saved here, because the list click listener has already stored it.
     */
    public final void saveToComponent(KeyMapperComponent keyMapperComponent, KeyMapperService keyMapperService) {
        applySpinnerValue(this.keyCodeSpinner, keyMapperComponent);
        // Direction members may be null; applySpinnerValue skips them.
        applySpinnerValue(this.keyCodeUpSpinner, keyMapperComponent.up);
        applySpinnerValue(this.keyCodeDownSpinner, keyMapperComponent.down);
        applySpinnerValue(this.keyCodeLeftSpinner, keyMapperComponent.left);
        applySpinnerValue(this.keyCodeRightSpinner, keyMapperComponent.right);

        if (keyMapperComponent.hasTouchId()) keyMapperComponent.tooltip = UiUtil.getViewValue(this.axisXSpinner);
        if (keyMapperComponent.hasExtraId()) keyMapperComponent.summary = UiUtil.getViewValue(this.axisYSpinner);
        if (keyMapperComponent.toggled) keyMapperComponent.reversedAxis = this.axisXInvertCheckBox.isChecked();
        if (keyMapperComponent.passive) keyMapperComponent.sticky = this.axisYInvertCheckBox.isChecked();
        if (keyMapperComponent.autoRepeat) keyMapperComponent.holdToRepeat = this.axisSwapCheckBox.isChecked();
        if (keyMapperComponent.hasGroup()) keyMapperComponent.padding = UiUtil.getViewValueAsInteger(this.sensitivitySeekBar);
        if (keyMapperComponent.hasMinValue()) keyMapperComponent.cornerSize = UiUtil.getViewValueAsInteger(this.speedSeekBar);
        // This undoes the inversion made at setup. Example: progress 80 stores opacity 20.
        if (keyMapperComponent.hasMaxValue()) keyMapperComponent.setOpacity(100 - UiUtil.getViewValueAsInteger(this.repeatSeekBar).intValue());
        if (keyMapperComponent.hasRangeEnd()) keyMapperComponent.deadZone = UiUtil.getViewValueAsInteger(this.touchRepositionFixThresholdSeekBar);

        // Only AxisGroup bindings had the orientation spinner filled, so only they save styleName.
        if (keyMapperComponent.binding instanceof AxisGroup) keyMapperComponent.styleName = UiUtil.getViewValue(this.orientationModeSpinner);
        // The refresh runs last, after every field above has been written.
        keyMapperComponent.refresh(keyMapperService);
    }
}
