/*
 * Builds preset profiles on a KeyMapperService by giving available components an OperationMode,
 * key codes, axis labels in tooltip and summary, and default touch positions. setupMouse and
 * setupHybridPointer share applyStickBindings. setupGamepad groups components by input source and
 * hands each analog group to applyModeBindings with one player's set of modes. Those calls strike
 * the codes they claim from a shared button list, and any leftover codes can then go to touch
 * buttons. The setup methods reload mappings first, except setupTouchJoysticks, and each setup
 * method shows a dialog when the components it needs were not found.
 */
package com.torrolix.and.keymapper.domain;

import android.graphics.Point;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.engine.bluetooth.BluetoothDevices;
import com.torrolix.and.keymapper.domain.engine.bluetooth.ControllerKeyMaps;
import com.torrolix.and.keymapper.domain.input.AbsAxis2;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.ComponentGroup;
import com.torrolix.and.keymapper.domain.input.DeviceType;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.domain.input.TouchGridAxis;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, so the only state is the buttonPoints table, which is filled once when
 * the class loads.
 */
public final class ProfileSetup {

    /**
     * Default touch points, keyed by component id or by KeyNames.buttonKey strings.
     * applyTouchPoint reads it, so a component only gets a point here when its id, or the key its
     * caller passes, appears as a key.
     */
    private static final HashMap<String, Point> buttonPoints = new HashMap<>();

    static {
        // Default touch positions, in multiples of bsc
        int bsc = 25;

        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_A), new Point(33 * bsc, 17 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_B), new Point(36 * bsc, 14 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_X), new Point(30 * bsc, 14 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_Y), new Point(33 * bsc, 11 * bsc));

        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_L1), new Point(14 * bsc, 10 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_L2), new Point(18 * bsc, 10 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_R2), new Point(22 * bsc, 10 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_R1), new Point(26 * bsc, 10 * bsc));

        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_SELECT), new Point(18 * bsc, 20 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_START), new Point(22 * bsc, 20 * bsc));

        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_THUMBL), new Point(18 * bsc, 30 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_THUMBR), new Point(22 * bsc, 30 * bsc));

        // This literal must match the dpad combination id that applyModeBindings compares against.
        buttonPoints.put("combi,dpad:udlr", new Point(7 * bsc, 14 * bsc));
        buttonPoints.put(KeyNames.AXES_0, new Point(12 * bsc, 30 * bsc));
        buttonPoints.put(KeyNames.AXES_1, new Point(28 * bsc, 30 * bsc));
        buttonPoints.put(KeyNames.REL_0, new Point(20 * bsc, 30 * bsc));
        buttonPoints.put(KeyNames.buttonKey(KeyCode.BTN_MOUSE), new Point(20 * bsc, 34 * bsc));
    }


    /**
     * Both sticks get the same hybrid pointer mode, and buttons get virtual touch. Button codes
     * are left as they are because renameButtonsToMouse is false.
     */
    public static void setupHybridPointer(KeyMapperService service) {
        applyStickBindings(service, OperationMode.STICK_HYBRID_POINTER, OperationMode.STICK_HYBRID_POINTER, OperationMode.BUTTON_VIRTUAL_POINTER_TOUCH, false);
    }

    /**
     * The main stick moves the pointer and the second stick scrolls. In the fallback path, gamepad
     * buttons are renamed to left, right and middle mouse buttons.
     */
    public static void setupMouse(KeyMapperService service) {
        applyStickBindings(service, OperationMode.STICK_MOUSE, OperationMode.STICK_WHEEL, OperationMode.BUTTON_MOUSE, true);
    }

    /**
     * Works in up to three passes. The first pass looks for a relative device (REL_0) and for
     * buttons already bound to BTN_MOUSE. Only when none was found does a later pass fall back to
     * the gamepad sticks or the face and shoulder buttons.
     */
    private static void applyStickBindings(KeyMapperService service, OperationMode mainStick, OperationMode secondStick, OperationMode buttons, boolean renameButtonsToMouse) {
        // Starts from freshly reloaded mappings, and every change below is applied on top of them.
        service.reloadMappings();

        boolean pointerApplied = false;
        boolean buttonsApplied = false;

        for (KeyMapperComponent c : service.componentsById.values()) {
            if (!c.isAvailable() || c.isDisabled()) {
                continue;
            }
            // A relative-axis device is taken as the pointer. Once it is found, the stick fallback
            // below is skipped entirely.
            if (KeyNames.REL_0.equals(c.id)) {
                service.applyKeyState(c, mainStick);
                applyInputPoint(c, service);

                pointerApplied = true;
                continue;
            }
            // A component whose key binding already has the BTN_MOUSE code keeps that code and
            // only gets the button mode. When one exists, the gamepad-button fallback is skipped.
            if (c.binding instanceof KeyBinding && KeyCode.BTN_MOUSE.code == ((KeyBinding) c.binding).code) {
                service.applyKeyState(c, buttons);
                applyInputPoint(c, service);

                buttonsApplied = true;
            }
        }
        // Fallback pointer: AXES_0 gets the main stick mode and AXES_1 gets the second mode.
        // Finding either one counts as a pointer.
        if (!pointerApplied) {
            for (KeyMapperComponent c : service.componentsById.values()) {
                if (!c.isAvailable() || c.isDisabled() || !KeyNames.AXES_0.equals(c.id)) continue;

                service.applyKeyState(c, mainStick);
                applyInputPoint(c, service);

                pointerApplied = true;
            }
            for (KeyMapperComponent c : service.componentsById.values()) {
                if (!c.isAvailable() || c.isDisabled() || !KeyNames.AXES_1.equals(c.id)) continue;

                service.applyKeyState(c, secondStick);
                applyInputPoint(c, service);

                pointerApplied = true;
            }
        }
        // Fallback buttons, in three groups. L1, A and THUMBL act as the primary button, R1, B and
        // THUMBR as the secondary, and Y and X as the middle one. Several physical buttons can
        // therefore end up with the same mouse code; for example, A and L1 both become BTN_MOUSE
        // in setupMouse.
        if (!buttonsApplied) {
            for (KeyMapperComponent c : service.componentsById.values()) {
                if (!c.isAvailable() || c.isDisabled()) {
                    continue;
                }

                if (KeyNames.BUTTON_L1.equals(c.id) || KeyNames.BUTTON_A.equals(c.id) || KeyNames.BUTTON_THUMBL.equals(c.id)) {
                    service.applyKeyState(c, buttons);
                    if (renameButtonsToMouse) c.setKeyCode(KeyCode.BTN_MOUSE.toString());
                    applyInputPoint(c, service);

                    buttonsApplied = true;
                }

                if (KeyNames.BUTTON_R1.equals(c.id) || KeyNames.BUTTON_B.equals(c.id) || KeyNames.BUTTON_THUMBR.equals(c.id)) {
                    service.applyKeyState(c, buttons);
                    if (renameButtonsToMouse) c.setKeyCode(KeyCode.BTN_RIGHT.toString());
                    applyInputPoint(c, service);

                    buttonsApplied = true;
                }

                if (KeyNames.BUTTON_Y.equals(c.id) || KeyNames.BUTTON_X.equals(c.id)) {
                    service.applyKeyState(c, buttons);
                    if (renameButtonsToMouse) c.setKeyCode(KeyCode.BTN_MIDDLE.toString());
                    applyInputPoint(c, service);

                    buttonsApplied = true;
                }
            }
        }

        // The dialog appears unless both a pointer and at least one button were assigned.
        warnIfUnmapped(service, pointerApplied && buttonsApplied);
    }

    /**
     * Collects, per input source, the components that match it. Sources with an X stick axis or a
     * HAT_X axis are handed to applyModeBindings as players in turn. Special keypads and,
     * optionally, touch buttons are handled afterwards.
     */
    public static void setupGamepad(KeyMapperService service) {
        service.reloadMappings();

        boolean analogApplied = false;

        // Input sources that have analog axes
        Map<InputSource2, List<KeyMapperComponent>> inputSources = new LinkedHashMap<>();
        // Input -> Component
        Map<InputSource2, List<KeyMapperComponent>> allInputSources = new LinkedHashMap<>();

        // Both maps keep the engine's source order, which decides the player order below.
        List<InputSource2> inputSourcesListAll = service.engine.getInputSources();

        for (InputSource2 inputSource : inputSourcesListAll) {
            for (KeyMapperComponent c : service.componentsById.values()) {
                if (c.touchState.matches(inputSource)) {
                    List<KeyMapperComponent> li = allInputSources.get(inputSource);
                    if (li == null) {
                        li = new ArrayList<>();
                        allInputSources.put(inputSource, li);
                    }
                    li.add(c);

                    // The source is recorded with the same list object used in allInputSources.
                    // Components of that source matched later in the loop therefore also appear in
                    // inputSources.
                    if (
                            (c.touchId != null && c.touchId.equals(AxisCode.X.toString()))
                                    || (c.extraId != null && c.extraId.equals(AxisCode.HAT_X.toString()))
                    ) {
                        analogApplied = true;

                        if (!inputSources.containsKey(inputSource)) {
                            inputSources.put(inputSource, li);
                        }
                    }
                }
            }
        }
        // A shared, mutable list. applyModeBindings removes each code a physical button claims,
        // and removes L2 and R2 when analog triggers exist. Whatever remains is handed to touch
        // buttons at the end of this method.
        ArrayList<KeyCode> buttons = new ArrayList<>();
        buttons.add(KeyCode.BTN_A);
        buttons.add(KeyCode.BTN_B);
        buttons.add(KeyCode.BTN_X);
        buttons.add(KeyCode.BTN_Y);
        buttons.add(KeyCode.BTN_L1);
        buttons.add(KeyCode.BTN_R1);
        buttons.add(KeyCode.BTN_L2);
        buttons.add(KeyCode.BTN_R2);
        buttons.add(KeyCode.BTN_SELECT);
        buttons.add(KeyCode.BTN_START);

        // No analog groups are assigned when the mapper reports zero devices, which also avoids
        // taking a remainder by zero.
        int maxPlayers = service.mapper.getDeviceCount();
        if (maxPlayers > 0) {

            int i = 0;
            // Sources are assigned round-robin by i % maxPlayers. With 2 players, the first three
            // analog sources get modes 0, 1 and 0. A remainder above 3 falls to the default case
            // and uses player 0's modes.
            for (Map.Entry<InputSource2, List<KeyMapperComponent>> e : inputSources.entrySet()) {
                switch (i % maxPlayers) {
                    case 1:
                        applyModeBindings(service, service.mapper.getModeName(1), OperationMode.STICK_JOYSTICK_1, OperationMode.BUTTON_ANALOG_1, OperationMode.BUTTON_JOYSTICK_1, OperationMode.STICK_DPAD_1, e.getKey(), e.getValue(), buttons);
                        break;
                    case 2:
                        applyModeBindings(service, service.mapper.getModeName(2), OperationMode.STICK_JOYSTICK_2, OperationMode.BUTTON_ANALOG_2, OperationMode.BUTTON_JOYSTICK_2, OperationMode.STICK_DPAD_2, e.getKey(), e.getValue(), buttons);
                        break;
                    case 3:
                        applyModeBindings(service, service.mapper.getModeName(3), OperationMode.STICK_JOYSTICK_3, OperationMode.BUTTON_ANALOG_3, OperationMode.BUTTON_JOYSTICK_3, OperationMode.STICK_DPAD_3, e.getKey(), e.getValue(), buttons);
                        break;
                    default:
                        applyModeBindings(service, service.mapper.getModeName(0), OperationMode.STICK_JOYSTICK, OperationMode.BUTTON_ANALOG, OperationMode.BUTTON_JOYSTICK, OperationMode.STICK_DPAD, e.getKey(), e.getValue(), buttons);
                        break;
                }
                i++;
            }
        }


        // On the two device models the BluetoothDevices checks accept, the matching keypad source
        // gets player 0's modes. Only its components that are buttons with a toggle device code
        // are included.
        for (InputSource2 inputSource : inputSourcesListAll) {
            if (
                    (BluetoothDevices.isIbenL1Model() && BluetoothDevices.isIbenSwKeyboard(inputSource))
                            ||
                            (BluetoothDevices.isMuchI5Model() && BluetoothDevices.isMuchI5Keypad(inputSource))
            ) {
                List<KeyMapperComponent> inputSourceLotus = new ArrayList<>();
                for (KeyMapperComponent c : service.componentsById.values()) {
                    if (c.touchState.matches(inputSource)) {
                        if (c.isButton()
                                && c.device != null
                                && c.device.isToggle
                        ) {
                            inputSourceLotus.add(c);
                        } else {
                            //noinspection StringBuilderWithoutMapping
                            new StringBuilder("ignore ")
                                    .append(c.id);
                        }
                    }
                }
                applyModeBindings(service, service.mapper.getModeName(0), OperationMode.STICK_JOYSTICK, OperationMode.BUTTON_ANALOG, OperationMode.BUTTON_JOYSTICK, OperationMode.STICK_DPAD, inputSource, inputSourceLotus, buttons);
            }

        }

        // Opt-in setting. Available touch buttons other than "multiouch_system" are sorted by id
        // and receive the codes left in buttons, in list order.
        boolean touchJoystickSetup = AppSettings.getBoolean2("setup_gamepad_complete_touch_virtual", false);
        if (touchJoystickSetup) {
            LinkedList<KeyMapperComponent> touchElements = new LinkedList<>();
            for (KeyMapperComponent c : service.componentsById.values()) {
                if (c.isAvailable() && c.isTouch() && !"multiouch_system".equals(c.id)) {
                    if (c.isButton()) {
                        touchElements.add(c);
                    } else {
                        InputSource inputSource = c.binding;
                    }
                }
            }
            // Sorting by id makes the order in which touch buttons receive codes follow their ids
            // rather than map iteration order.
            Collections.sort(touchElements, new Comparator<KeyMapperComponent>() {
                @Override
                public int compare(KeyMapperComponent o1, KeyMapperComponent o2) {
                    return o1.id.compareTo(o2.id);
                }
            });

            // For example, if a pad claimed A, B, X, Y, L1 and R1, the first four touch buttons by
            // id get L2, R2, SELECT and START. The loop stops when either list runs out.
            for (KeyCode button : buttons) {
                if (!touchElements.isEmpty()) {
                    KeyMapperComponent c = touchElements.pop();

                    c.setKeyCode(button.toString());
                    // Positions come from TouchPositions.POINTS under the button's key, not from
                    // buttonPoints.
                    TouchPositions.applyPosition(KeyNames.buttonKey(button), c, service, TouchPositions.POINTS, true);
                    service.applyKeyState(c, OperationMode.BUTTON_JOYSTICK);
                } else {
                    break;
                }
            }


        }
        // The dialog appears only when no analog stick or hat source was found; button results are
        // not considered.
        warnIfUnmapped(service, analogApplied);
    }

    /**
     * Shows the components-not-found dialog when applied is false.
     */
    private static void warnIfUnmapped(KeyMapperService service, boolean applied) {
        if (!applied) Dialogs.showComponentsNotFound(service);
    }

    /**
     * Applies one player's modes to one source's components. The mode name is compared with four
     * literals; any other name gets the plain modes without relabelling. Codes that are claimed
     * are removed from the caller's buttons list.
     */
    private static void applyModeBindings(KeyMapperService service, String modeDefinition, OperationMode axisLeftMode, OperationMode axisRightMode, OperationMode buttonMode, OperationMode dpadMode, InputSource2 inputSource, List<KeyMapperComponent> keyMapperComponents, ArrayList<KeyCode> buttons) {
        boolean modePS3GT = modeDefinition.equals("MODE P");
        boolean modeMS4AC = modeDefinition.equals("MODE M");
        boolean modeWRC = modeDefinition.equals("MODE S");
        boolean modeWRC4 = modeDefinition.equals("MODE X");

        // These flags record whether this group has sticks or a dpad combination. The
        // keyboard-to-gamepad pass below depends on them.
        boolean leftAxes = false;
        boolean rigthAxes = false;
        boolean dpad = false;

        for (KeyMapperComponent c : keyMapperComponents) {
            if (c.isAvailable() && !c.isDisabled()) {
                String cID = c.id;
                // Every stick pair gets the left-stick mode. For the right stick, modes P and M
                // relabel its axes as Z/RZ and mode X relabels them as RX/RY.
                if (c.binding instanceof AxisPair) {
                    service.applyKeyState(c, axisLeftMode);

                    boolean cIsJoyStickR = KeyNames.AXES_1.equals(cID);
                    boolean cIsJoyStickL = KeyNames.AXES_0.equals(cID);

                    rigthAxes = rigthAxes || cIsJoyStickR;
                    leftAxes = leftAxes || cIsJoyStickL;

                    if (modePS3GT || modeMS4AC) {
                        if (cIsJoyStickR) {
                            c.tooltip = AxisCode.Z.toString();
                            c.summary = AxisCode.RZ.toString();
                        }
                    } else if (modeWRC4) {
                        if (cIsJoyStickR) {
                            c.tooltip = AxisCode.RX.toString();
                            c.summary = AxisCode.RY.toString();
                        }
                    }

                } else if (c.binding instanceof Axis && c.isButton()) {
                    buttons.remove(KeyCode.BTN_L2);
                    buttons.remove(KeyCode.BTN_R2);
                    String touchMappingId = c.touchId;
                    if (touchMappingId != null && !touchMappingId.equals("DEFAULT")) {
                        if (modePS3GT) {
                            // applyAnalogBinding applies the per-player axisRightMode.
                            applyAnalogBinding(touchMappingId, AxisCode.TOUCH_MAJOR_MT, AxisCode.TOUCH_MINOR_MT, c, service, axisRightMode);
                        } else if (modeMS4AC) {
                            applyAnalogBinding(touchMappingId, AxisCode.BRAKE, AxisCode.GAS, c, service, axisRightMode);
                        } else if (modeWRC || modeWRC4) {
                            applyAnalogBinding(touchMappingId, AxisCode.Z, AxisCode.RZ, c, service, axisRightMode);
                        } else {
                            service.applyKeyState(c, axisRightMode);
                        }
                    } else {
                        service.applyKeyState(c, OperationMode.DISABLED);
                    }
                } else if ("combi,dpad:udlr".equals(cID)) {
                    if (modePS3GT) {
                        service.applyKeyState(c, dpadMode);

                        // Each direction takes the remap table's code for its device code, or
                        // keeps that code when the table has no entry.
                        c.up.setKeyCode(resolveKeyName(c.up.device, ControllerKeyMaps.buttonRemap));
                        c.down.setKeyCode(resolveKeyName(c.down.device, ControllerKeyMaps.buttonRemap));
                        c.left.setKeyCode(resolveKeyName(c.left.device, ControllerKeyMaps.buttonRemap));
                        c.right.setKeyCode(resolveKeyName(c.right.device, ControllerKeyMaps.buttonRemap));
                    } else if (modeMS4AC || modeWRC) {
                        service.applyKeyState(c, axisLeftMode);

                        c.tooltip = AxisCode.HAT_X.toString();
                        c.summary = AxisCode.HAT_Y.toString();
                    } else {
                        service.applyKeyState(c, dpadMode);
                    }
                    dpad = true;

                } else if (c.binding instanceof KeyBinding) {
                    // The device code wins; the raw binding code is looked up only when no device
                    // code is set.
                    KeyCode gamepadKeyCode = c.device;
                    if (gamepadKeyCode == null) {
                        gamepadKeyCode = KeyCode.fromCode(((KeyBinding) c.binding).code);
                    }

                    // Only toggle codes are handled. Claiming one removes it from the shared list,
                    // so later groups and touch buttons skip that code.
                    if (gamepadKeyCode != null && gamepadKeyCode.isToggle) {
                        buttons.remove(gamepadKeyCode);
                        service.applyKeyState(c, buttonMode);

                        if (modePS3GT) {
                            c.setKeyCode(resolveKeyName(gamepadKeyCode, ControllerKeyMaps.buttonRemap));

                            // L2 and R2 are matched either by component id or by code. They are
                            // then switched to the analog mode, with a mode-specific axis label:
                            // TOUCH_MAJOR_MT/TOUCH_MINOR_MT for P, Z/RZ for S and X, and BRAKE/GAS
                            // for M.
                            if (KeyNames.BUTTON_L2.equals(cID) || gamepadKeyCode.equals(KeyCode.BTN_L2)) {
                                service.applyKeyState(c, axisRightMode);
                                c.tooltip = AxisCode.TOUCH_MAJOR_MT.toString();
                            } else if (KeyNames.BUTTON_R2.equals(cID) || gamepadKeyCode.equals(KeyCode.BTN_R2)) {
                                service.applyKeyState(c, axisRightMode);
                                c.tooltip = AxisCode.TOUCH_MINOR_MT.toString();
                            }
                        } else if (modeWRC4 || modeWRC) {
                            if (KeyNames.BUTTON_L2.equals(cID) || gamepadKeyCode.equals(KeyCode.BTN_L2)) {
                                service.applyKeyState(c, axisRightMode);
                                c.tooltip = AxisCode.Z.toString();
                            } else if (KeyNames.BUTTON_R2.equals(cID) || gamepadKeyCode.equals(KeyCode.BTN_R2)) {
                                service.applyKeyState(c, axisRightMode);
                                c.tooltip = AxisCode.RZ.toString();
                            }
                        } else if (modeMS4AC) {
                            if (KeyNames.BUTTON_L2.equals(cID) || gamepadKeyCode.equals(KeyCode.BTN_L2)) {
                                service.applyKeyState(c, axisRightMode);
                                c.tooltip = AxisCode.BRAKE.toString();
                            } else if (KeyNames.BUTTON_R2.equals(cID) || gamepadKeyCode.equals(KeyCode.BTN_R2)) {
                                service.applyKeyState(c, axisRightMode);
                                c.tooltip = AxisCode.GAS.toString();
                            }
                        }
                    }
                }

                // Runs for every enabled component in the group after its mode is set. It places
                // the component at its own id's point, when buttonPoints has one.
                applyInputPoint(c, service);
            }
        }

        // KEYBOARD TO GAMEPAD
        if (
                !leftAxes
                        && !rigthAxes
                        && dpad
                        && !inputSource.isVirtual()
                        && DeviceType.KEYBOARD.equals(inputSource.getType())) {

            for (KeyMapperComponent c : keyMapperComponents) {
                if (c.isAvailable() && !c.isDisabled()) {
                    String cID = c.id;
                    // The first dpad becomes the left stick labelled X/Y and is moved to the left
                    // stick's default point.
                    if (KeyNames.DPAD_0.equals(cID)) {

                        service.applyKeyState(c, axisLeftMode);
                        c.tooltip = AxisCode.X.toString();
                        c.summary = AxisCode.Y.toString();
                        applyTouchPoint(c, service, KeyNames.AXES_0);

                    } else if (KeyNames.DPAD_1.equals(cID)) {

                        service.applyKeyState(c, axisLeftMode);
                        if (modeWRC4) {
                            c.tooltip = AxisCode.RX.toString();
                            c.summary = AxisCode.RY.toString();
                        } else {
                            c.tooltip = AxisCode.Z.toString();
                            c.summary = AxisCode.RZ.toString();
                        }

                        applyTouchPoint(c, service, KeyNames.AXES_1);
                    } else if (c.binding instanceof KeyBinding) {
                        KeyCode gamepadKeyCode = c.device;
                        if (gamepadKeyCode == null) {
                            gamepadKeyCode = KeyCode.fromCode(((KeyBinding) c.binding).code);
                        }
                        if (gamepadKeyCode != null) {
                            KeyCode kyb = null;
                            // A fixed keyboard-to-gamepad table. Keys not listed leave kyb null,
                            // and the component is left as the first pass set it.
                            switch (gamepadKeyCode) {
                                case LEFTSHIFT:
                                    kyb = KeyCode.BTN_A;
                                    break;
                                case LEFTCTRL:
                                    kyb = KeyCode.BTN_B;
                                    break;
                                case Z:
                                    kyb = KeyCode.BTN_X;
                                    break;
                                case X:
                                    kyb = KeyCode.BTN_Y;
                                    break;
                                case C:
                                    kyb = KeyCode.BTN_L1;
                                    break;
                                case V:
                                    kyb = KeyCode.BTN_R1;
                                    break;
                                case F:
                                    kyb = KeyCode.BTN_L2;
                                    break;
                                case G:
                                    kyb = KeyCode.BTN_R2;
                                    break;
                                case R:
                                    kyb = KeyCode.BTN_THUMBL;
                                    break;
                                case T:
                                    kyb = KeyCode.BTN_THUMBR;
                                    break;
                                case NUMBER_1:
                                    kyb = KeyCode.BTN_SELECT;
                                    break;
                                case NUMBER_2:
                                    kyb = KeyCode.BTN_START;
                                    break;
                                case NUMBER_3:
                                    kyb = KeyCode.BTN_MODE;
                                    break;
                            }
                            if (kyb != null) {
                                buttons.remove(kyb);
                                // The gamepad code is set before the button mode is applied.
                                c.setKeyCode(kyb.toString());

                                service.applyKeyState(c, buttonMode);


                                if (modePS3GT) {
                                    // In mode P, the gamepad code just set is replaced by the
                                    // remapped name of the original keyboard code.
                                    c.setKeyCode(resolveKeyName(gamepadKeyCode, ControllerKeyMaps.buttonRemap));

                                    if (kyb.equals(KeyCode.BTN_L2)) {
                                        service.applyKeyState(c, axisRightMode);
                                        c.tooltip = AxisCode.TOUCH_MAJOR_MT.toString();
                                    } else if (kyb.equals(KeyCode.BTN_R2)) {
                                        service.applyKeyState(c, axisRightMode);
                                        c.tooltip = AxisCode.TOUCH_MINOR_MT.toString();
                                    }
                                } else if (modeMS4AC) {
                                    if (kyb.equals(KeyCode.BTN_L2)) {
                                        service.applyKeyState(c, axisRightMode);
                                        c.tooltip = AxisCode.BRAKE.toString();
                                    } else if (kyb.equals(KeyCode.BTN_R2)) {
                                        service.applyKeyState(c, axisRightMode);
                                        c.tooltip = AxisCode.GAS.toString();
                                    }
                                } else if (modeWRC || modeWRC4) {
                                    if (kyb.equals(KeyCode.BTN_L2)) {
                                        service.applyKeyState(c, axisRightMode);
                                        c.tooltip = AxisCode.Z.toString();
                                    } else if (kyb.equals(KeyCode.BTN_R2)) {
                                        service.applyKeyState(c, axisRightMode);
                                        c.tooltip = AxisCode.RZ.toString();
                                    }
                                }

                                // The component is placed at its gamepad button's point. For
                                // example, LEFTSHIFT maps to BTN_A and lands at (825, 425),
                                // replacing the id-based position set earlier.
                                applyTouchPoint(c, service, KeyNames.buttonKey(kyb));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up buttonKey in this class's buttonPoints table, passing false where other callers
     * pass true.
     */
    private static void applyTouchPoint(KeyMapperComponent c, KeyMapperService service, String buttonKey) {
        TouchPositions.applyPosition(buttonKey, c, service, buttonPoints, false);
    }

    /**
     * Uses the component's own id as the lookup key.
     */
    private static void applyInputPoint(KeyMapperComponent c, KeyMapperService service) {
        String buttonKey = c.id;

        applyTouchPoint(c, service, buttonKey);
    }

    /**
     * Picks the left or right trigger by component id or by a touchId equal to BRAKE or GAS, and
     * labels it with the matching axis. For example, touchId GAS gives TOUCH_MINOR_MT in mode P
     * and GAS in mode M. When neither matches, no analog mode is applied.
     */
    private static void applyAnalogBinding(String touchId, AxisCode leftBinding, AxisCode rightBinding, KeyMapperComponent c, KeyMapperService service, OperationMode analogMode) {
        if (touchId.equals("DEFAULT")) {
            service.applyKeyState(c, OperationMode.DISABLED);
        }
        String cID = c.id;
        if (KeyNames.BUTTON_L2.equals(cID) || touchId.equals(AxisCode.BRAKE.toString())) {
            service.applyKeyState(c, analogMode);
            c.tooltip = leftBinding.toString();
        } else if (KeyNames.BUTTON_R2.equals(cID) || touchId.equals(AxisCode.GAS.toString())) {
            service.applyKeyState(c, analogMode);
            c.tooltip = rightBinding.toString();
        }
    }

    /**
     * Returns the remap table's code name for gamepadKeyCode, or that code's own name when the
     * table has no entry.
     */
    private static String resolveKeyName(KeyCode gamepadKeyCode, Map<KeyCode, KeyCode> keyCodeMap) {
        KeyCode mapped = keyCodeMap.get(gamepadKeyCode);
        return mapped != null ? mapped.toString() : gamepadKeyCode.toString();
    }

    /**
     * Sets overrideMode directly instead of calling applyKeyState. Sticks and component groups
     * become key-emitting sticks and count as analog. AbsAxis2 inputs also become key sticks but
     * do not count as analog. Only toggle key bindings become key buttons.
     */
    public static void setupKeyMode(KeyMapperService service) {
        service.reloadMappings();

        boolean analogApplied = false;

        for (KeyMapperComponent c : service.componentsById.values()) {
            if (!c.isAvailable() || c.isDisabled()) continue;

            if (c.binding instanceof AxisPair) {
                c.overrideMode = OperationMode.STICK_KEY;
                analogApplied = true;
            } else if (c.binding instanceof ComponentGroup) {
                c.overrideMode = OperationMode.STICK_KEY;
                analogApplied = true;
            } else if (c.binding instanceof AbsAxis2) {
                c.overrideMode = OperationMode.STICK_KEY;
            } else if (c.binding instanceof KeyBinding) {
                KeyCode keyCode = KeyCode.fromCode(((KeyBinding) c.binding).code);
                if (keyCode != null && keyCode.isToggle) {
                    c.overrideMode = OperationMode.BUTTON_KEY;
                }
            }
        }

        warnIfUnmapped(service, analogApplied);
    }

    /**
     * Works on the current mappings without reloading. Touch buttons and touch grid axes become a
     * virtual joystick, and every enabled non-touch component is disabled.
     */
    public static void setupTouchJoysticks(KeyMapperService service) {
        boolean buttonsFound = false;

        for (KeyMapperComponent c : service.componentsById.values()) {
            if (!c.isAvailable()) continue;
            if (c.isTouch()) {
                if (!"multiouch_system".equals(c.id)) {
                    if (c.isButton()) {
                        if (c.device != null) {
                            // A button with a device code is placed at that code's POINTS entry.
                            // Buttons without one keep their position.
                            TouchPositions.applyPosition(KeyNames.buttonKey(c.device), c, service, TouchPositions.POINTS, true);
                        }
                        service.updateComponent(c, false);
                        service.applyKeyState(c, OperationMode.BUTTON_JOYSTICK);
                        buttonsFound = true;
                    } else if (c.binding instanceof TouchGridAxis) {
                        // Touch grid sticks are placed by their own id.
                        TouchPositions.applyPosition(c.id, c, service, TouchPositions.POINTS, true);
                        service.applyKeyState(c, OperationMode.STICK_JOYSTICK);
                        buttonsFound = true;
                    }
                }
            } else {
                // Disabling non-touch components leaves the touch elements as the only active
                // inputs in this profile.
                if (!c.isDisabled()) {
                    service.applyKeyState(c, OperationMode.DISABLED);
                }
            }
        }
        // Shown when no touch button or touch grid axis was found, with a note naming the cause.
        if (!buttonsFound) {
            Dialogs.showMessage(service.getString(R.string.dialog_pre_profile_needed_components_not_found) + "\nNo active touch device", service);
        }
    }

    /**
     * Reloads the stored mappings without applying any preset.
     */
    public static void refresh(KeyMapperService service) {
        service.reloadMappings();
    }
}
