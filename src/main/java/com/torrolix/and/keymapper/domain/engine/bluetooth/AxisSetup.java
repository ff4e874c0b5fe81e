/*
 * Builds the absolute-axis inputs of an input source from a flat kernel axis table, then groups
 * them into axis pairs stored on the source's profile. Device checks decide which pairs form and
 * which axes are activated, hidden or unjoined. setupAxes fills the inputs array first and only
 * then calls the private pairing and flag helpers, which read axes back from that array and skip
 * codes that hold no Axis. Pairing order matters: addPairedAxes consults hasJointWith over the
 * pairs already added, so an earlier pair claims its axes and blocks later pairs that reuse them.
 * setupDevice is a separate path that fills a kernel device's axis slots, screen size and touch
 * slot arrays.
 */
package com.torrolix.and.keymapper.domain.engine.bluetooth;

import android.content.Context;
import android.graphics.Point;

import com.torrolix.and.keymapper.domain.input.AbsAxis;
import com.torrolix.and.keymapper.domain.input.AbsAxis2;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisGroup;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.Control;
import com.torrolix.and.keymapper.domain.input.DeviceType2;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.ArrayList;

// Creates the ABS axes that exist and pairs them into actions
public final class AxisSetup {

    /**
     * Does nothing when there is no axis table and no hat flag. With the flag set, any table
     * passed is ignored and a fixed set of axes is created instead. The source's inputs array must
     * already exist, since every step indexes into it.
     */
    public static void setupAxes(InputSource2 inputSource, int[] axisData, boolean hasABSHat) {

        ////////////
        // First - determine if we have any ABS to setup
        if (axisData == null) {
            if (!hasABSHat) {
                return;
            }
        }

        ////////////////////
        // Determine which ABS are available
        if (!hasABSHat) {
            // Each entry holds seven values: code, value, min, max, fuzz, flat, resolution
            for (int i = 0; i < axisData.length; ) {
                // The table length must be a multiple of seven, because a partial trailing entry
                // would read past the end and throw. Each code is used directly as an index into
                // the inputs array, so it must lie within that array's length.
                int code = axisData[i++];
                int value = axisData[i++];
                int min = axisData[i++];
                int max = axisData[i++];
                int fuzz = axisData[i++];
                int flat = axisData[i++];
                int res = axisData[i++];
                // Entries whose min equals max carry no range and are dropped, and an all-zero
                // entry fails both tests. For example, code 2 with min 0 and max 0 is skipped,
                // while code 0 with value 128, min 0 and max 255 becomes an Axis.
                if ((code != 0 || min != 0 || max != 0) && (min != max)) {
                    inputSource.getInputs()[code] = new Axis(code, min, max, fuzz, flat, res, value);
                }
            }
        } else {
            // Every code from 0 through TOOL_Y_MT gets a synthetic axis spanning -32 to 32, with
            // flat 1 and value 0, replacing anything already in those slots.
            for (int code = 0; code < AxisCode.TOOL_Y_MT.index + 1; code++) {
                inputSource.getInputs()[code] = new Axis(code, -32, 32, 0, 1, 0, 0);
            }
        }

        ////////////////////
        // Device specific
        if (BluetoothDevices.isDragonriseJoystick(inputSource)) {
            // This first chain only pairs each device's own axes. Because the generic setup lives
            // in the final else, matching any of these five branches skips it entirely.
            // forceUnjoin clears existing joined flags, so these pairs form even if the axes were
            // joined before.
            addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);
            addPairedAxes(AxisCode.RX, AxisCode.RZ, inputSource, true);
            addPairedAxes(AxisCode.HAT_X, AxisCode.HAT_Y, inputSource, true);
            // ABS_Z is left unpaired but made active and visible, so it still works as a single
            // axis.
            configureAxis(AxisCode.ABS_Z, inputSource, true, false);
        } else if (BluetoothDevices.matchesIds2064_3(inputSource)) {
            addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);
            // RZ is the first member here and RX the second, the reverse of the previous branch,
            // so which axis leads the pair depends on the device.
            addPairedAxes(AxisCode.RZ, AxisCode.RX, inputSource, true);
            addPairedAxes(AxisCode.HAT_X, AxisCode.HAT_Y, inputSource, true);
            configureAxis(AxisCode.ABS_Z, inputSource, true, false);
        } else if (BluetoothDevices.matchesIds4607_13105(inputSource)) {
            addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);
            addPairedAxes(AxisCode.RX, AxisCode.RZ, inputSource, true);
            addPairedAxes(AxisCode.HAT_X, AxisCode.HAT_Y, inputSource, true);
            configureAxis(AxisCode.ABS_Z, inputSource, true, false);
        } else if (BluetoothDevices.matchesIds3727_4102(inputSource)) {
            addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);
            // Here ABS_Z joins RZ as the second stick, so no axis is left single.
            addPairedAxes(AxisCode.RZ, AxisCode.ABS_Z, inputSource, true);
            addPairedAxes(AxisCode.HAT_X, AxisCode.HAT_Y, inputSource, true);
        } else if (BluetoothDevices.isMicrontekDevice(inputSource)) {
            addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);
            addPairedAxes(AxisCode.ABS_Z, AxisCode.RZ, inputSource, true);
            addPairedAxes(AxisCode.HAT_X, AxisCode.HAT_Y, inputSource, true);
        } else {
            // Only the first matching check in this chain applies. Apart from the two early
            // returns, control then continues to the generic setup below, which these branches
            // prepare by unjoining, flagging or configuring axes.
            if (BluetoothDevices.isIdentifiedDevice(inputSource)) {
                resetAxis(AxisCode.ABS_X, inputSource);
                resetAxis(AxisCode.ABS_Y, inputSource);
            } else if (BluetoothDevices.isPg9028Device(inputSource)) {
                // Clearing these joined flags matters because the later ABS_Z/RZ pairing only
                // forces an unjoin on the multi-touch device, so a set flag would otherwise keep
                // that pair from forming.
                resetAxis(AxisCode.ABS_Z, inputSource);
                resetAxis(AxisCode.RZ, inputSource);
            } else if (BluetoothDevices.isKnownBroadcomDevice(inputSource)) {
                // This device gets the X/Y, RX/RY and hat pairs, leaves RZ unjoined and unpaired,
                // and returns so that none of the generic pairs apply.
                addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);
                addPairedAxes(AxisCode.RX, AxisCode.RY, inputSource, true);
                addPairedAxes(AxisCode.HAT_X, AxisCode.HAT_Y, inputSource, true);
                resetAxis(AxisCode.RZ, inputSource);
                return;
            } else if (BluetoothDevices.isIbenL1Model()) {
                addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);
                addPairedAxes(AxisCode.ABS_Z, AxisCode.RZ, inputSource, true);
            } else if (BluetoothDevices.isMuchI5Joystick(inputSource)) {
                // Only when RX exists does this device get the dual-stick layout and return.
                // Without RX it falls through to the generic pairs.
                if (inputSource.getInputs()[AxisCode.RX.index] != null) {
                    // flagOnly is set on each stick's first axis before pairing, and ABS_Z and RZ
                    // become active but hidden.
                    flagAxisOnly(AxisCode.ABS_X, inputSource);
                    flagAxisOnly(AxisCode.RX, inputSource);
                    addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);
                    addPairedAxes(AxisCode.RX, AxisCode.RY, inputSource, true);
                    configureAxis(AxisCode.ABS_Z, inputSource, true, true);
                    configureAxis(AxisCode.RZ, inputSource, true, true);
                    return;
                }
            } else if (BluetoothDevices.isIpegaFwSwap(inputSource)) {
                // GAS and BRAKE become active but hidden, and their pairing is left to the generic
                // calls.
                configureAxis(AxisCode.GAS, inputSource, true, true);
                configureAxis(AxisCode.BRAKE, inputSource, true, true);
            } else if (BluetoothDevices.isBluetoothKeyboard(inputSource)) {
                configureAxis(AxisCode.MISC, inputSource, true, true);
                configureAxis(AxisCode.MISC2, inputSource, true, true);
                configureAxis(AxisCode.MISC3, inputSource, true, true);
                configureAxis(AxisCode.MISC4, inputSource, true, true);
            } else if (BluetoothDevices.is8BitdoNes30(inputSource)) {
                configureAxis(AxisCode.HAT_X, inputSource, true, true);
                configureAxis(AxisCode.HAT_Y, inputSource, true, true);
            }

            //=====================
            // Setup
            addPairedAxes(AxisCode.ABS_X, AxisCode.ABS_Y, inputSource, true);

            // These three devices pair RZ with a device-specific partner before the generic
            // ABS_Z/RZ call. Once RZ is in a pair, that generic call finds it through hasJointWith
            // and adds nothing.
            if (BluetoothDevices.matchesIds1103_45845(inputSource)) {
                addPairedAxes(AxisCode.RZ, AxisCode.THROTTLE, inputSource, true);
            } else if (BluetoothDevices.matchesIds1411_40969(inputSource)) {
                addPairedAxes(AxisCode.RZ, AxisCode.RUDDER, inputSource, true);
            } else if (BluetoothDevices.matchesIds4607_13121_272(inputSource)) {
                addPairedAxes(AxisCode.RZ, AxisCode.ABS_Z, inputSource, true);
            }

            // Used both to force the ABS_Z/RZ pair and to choose the multi-touch axis flags below.
            boolean hasMultiTouch = BluetoothDevices.matchesIds1356_616(inputSource);

            // Generic pairs pass forceUnjoin false, so an axis whose joined flag is already set
            // stays out of any new pair.
            addPairedAxes(AxisCode.X_MT, AxisCode.Y_MT, inputSource, false);
            addPairedAxes(AxisCode.ABS_Z, AxisCode.RZ, inputSource, hasMultiTouch);
            addPairedAxes(AxisCode.RX, AxisCode.RY, inputSource, false);
            // Forms only when RX is still free. If RY exists, the line above has already paired RX
            // with RY and this call finds RX taken. Without RY, that call returns early, and RX
            // pairs with RZ provided RZ did not already join ABS_Z.
            addPairedAxes(AxisCode.RX, AxisCode.RZ, inputSource, false);
            addPairedAxes(AxisCode.HAT_X, AxisCode.HAT_Y, inputSource, false);
            addPairedAxes(AxisCode.TILT_X, AxisCode.TILT_Y, inputSource, false);
            addPairedAxes(AxisCode.HAT_1X, AxisCode.HAT_1Y, inputSource, false);
            addPairedAxes(AxisCode.HAT_2X, AxisCode.HAT_2Y, inputSource, false);
            addPairedAxes(AxisCode.HAT_3X, AxisCode.HAT_3Y, inputSource, false);

            addPairedAxes(AxisCode.WHEEL, AxisCode.THROTTLE, inputSource, false);
            // Forms only when THROTTLE is free, for example when WHEEL is absent. Otherwise the
            // previous call already holds THROTTLE as its second member.
            addPairedAxes(AxisCode.RUDDER, AxisCode.THROTTLE, inputSource, false);

            // On the multi-touch device, the position, orientation, tool type, slot and width axes
            // plus MISC5-7 become active and visible. The remaining listed axes become inactive
            // and hidden.
            if (hasMultiTouch) {
                configureAxis(AxisCode.X_MT, inputSource, true, false);
                configureAxis(AxisCode.Y_MT, inputSource, true, false);
                configureAxis(AxisCode.ORIENTATION_MT, inputSource, true, false);
                configureAxis(AxisCode.TOOL_TYPE_MT, inputSource, true, false);
                configureAxis(AxisCode.MISC5, inputSource, true, false);
                configureAxis(AxisCode.MISC6, inputSource, true, false);
                configureAxis(AxisCode.MISC7, inputSource, true, false);
                configureAxis(AxisCode.SLOT_MT, inputSource, true, false);
                configureAxis(AxisCode.WIDTH_MAJOR_MT, inputSource, true, false);
                configureAxis(AxisCode.WIDTH_MINOR_MT, inputSource, true, false);

                configureAxis(AxisCode.MISC, inputSource, false, true);
                configureAxis(AxisCode.MISC2, inputSource, false, true);
                configureAxis(AxisCode.MISC3, inputSource, false, true);
                configureAxis(AxisCode.MISC4, inputSource, false, true);
                configureAxis(AxisCode.DISTANCE_MT, inputSource, false, true);
                configureAxis(AxisCode.TOOL_X_MT, inputSource, false, true);
                configureAxis(AxisCode.TOOL_Y_MT, inputSource, false, true);
                configureAxis(AxisCode.MISC8, inputSource, false, true);
                configureAxis(AxisCode.BLOB_ID_MT, inputSource, false, true);
                configureAxis(AxisCode.TRACKING_ID_MT, inputSource, false, true);
                configureAxis(AxisCode.PRESSURE_MT, inputSource, false, true);
            } else if (BluetoothDevices.matchesIds4607_13128(inputSource)) {
                configureAxis(AxisCode.RX, inputSource, true, true);
                configureAxis(AxisCode.RY, inputSource, true, true);
            } else if (BluetoothDevices.isMogaPro(inputSource)) {
                // Each axis is null-checked before being made active, and its hidden flag is left
                // unchanged.
                AbsAxis2 absAxis = inputSource.getAxis(AxisCode.MISC);
                if (absAxis != null) {
                    absAxis.active = true;
                }
                AbsAxis2 absAxis2 = inputSource.getAxis(AxisCode.MISC2);
                if (absAxis2 != null) {
                    absAxis2.active = true;
                }
            }
        }
    }

    // Light setup that does not add pairs or flags - sets up axes, screen range and touch slots
    public static void setupDevice(KernelInputDevice device, int[] abs, boolean multiTouch, boolean typeB, Context context) {
        // Each entry holds seven values: code, value, min, max, fuzz, flat, resolution
        for (int i = 0; i < abs.length; ) {
            // Uses the same seven-value layout as setupAxes. Only codes that AbsAxis.fromCode
            // recognises get an AbsAxis2, which is stored in device.buttons at the code's index.
            int code = abs[i++];
            int value = abs[i++];
            int min = abs[i++];
            int max = abs[i++];
            int fuzz = abs[i++];
            int flat = abs[i++];
            int res = abs[i++];
            if ((code != 0 || min != 0 || max != 0) && (min != max)) {
                AbsAxis absAxis = AbsAxis.fromCode(code);
                if (absAxis != null) {
                    device.buttons[code] = new AbsAxis2(code, min, max, fuzz, flat, res, value);
                    // Width comes from the max of the multi-touch X position axis on multi-touch
                    // devices and from ABS_X otherwise, and height likewise from the Y axes. For
                    // example, a multi-touch table with position X max 1079 and position Y max
                    // 2339 sets width 1079 and height 2339, while an ABS_X entry on that device is
                    // stored but not used for size.
                    if (((AbsAxis.ABS_MT_POSITION_X.equals(absAxis) && multiTouch) || (AbsAxis.ABS_X.equals(absAxis)) && !multiTouch)) {
                        device.setWidth(max);
                    } else if (((AbsAxis.ABS_MT_POSITION_Y.equals(absAxis) && multiTouch) || (AbsAxis.ABS_Y.equals(absAxis) && !multiTouch))) {
                        device.setHeight(max);
                    }
                }
            }
        }

        device.touchType = typeB ? DeviceType2.TYPE_B : DeviceType2.TYPE_A;

        // The touch arrays are created only once, so a device that already has slotUsed keeps its
        // existing arrays. slotUsed gets 32 entries, all true, while points and slotIds get 10
        // each, every point starting at (-1000, -1000) with slot id -1.
        if (device.touchType != null && device.slotUsed == null) {
            device.slotUsed = new ArrayList<>();
            for (int i = 0; i < 32; i++) {
                device.slotUsed.add(true);
            }

            int maxSlots = 10;
            device.points = new Point[maxSlots];
            device.slotIds = new int[maxSlots];
            for (int i = 0; i < device.points.length; i++) {
                device.points[i] = new Point(-1000, -1000);
                device.slotIds[i] = -1;
            }
        }

        // Runs last so that precalculate sees the width and height set above. The natural
        // orientation setting defaults to 0, and the full screen size is read through the context.
        device.precalculate(AppSettings.getInt2("setup_device_natural_orientation", 0), UiUtil.getFullScreenNativeDimensions(false, context), context);
    }

    /**
     * Adds an AxisPair to the profile only if both slots hold Axis objects, hasJointWith finds
     * neither in an existing pair, and, after the optional forced unjoin, neither has joined set.
     * Missing or non-Axis inputs make the call a no-op, so callers can list pairs for axes a
     * device may lack. The forced unjoin happens only when no existing pair holds either axis.
     */
    private static void addPairedAxes(AxisCode axisCode1, AxisCode axisCode2, InputSource2 inputSource, boolean forceUnjoin) {
        AbsAxis2 input1 = inputSource.getInputs()[axisCode1.index];
        AbsAxis2 input2 = inputSource.getInputs()[axisCode2.index];
        if (input1 == null || input2 == null) {
            return;
        }

        if (input1 instanceof Axis && input2 instanceof Axis) {
            Axis axis1 = (Axis) input1;
            Axis axis2 = (Axis) input2;
            if (!hasJointWith(inputSource, input1, input2)) {
                if (forceUnjoin) {
                    if (axis1.joined) {
                        axis1.unjoin();
                    }
                    if (axis2.joined) {
                        axis2.unjoin();
                    }
                }
                if (!axis1.joined && !axis2.joined) {
                    AxisPair axisPair = new AxisPair(axis1, axis2);
                    inputSource.getIdentity().getAxisPairs().add(axisPair);
                }
            }
        }
    }

    /**
     * Clears the joined flag of a single axis without pairing it. A missing or non-Axis slot is
     * ignored.
     */
    private static void resetAxis(AxisCode axisCode, InputSource2 inputSource) {
        AbsAxis2 input1 = inputSource.getInputs()[axisCode.index];
        if (input1 == null || !(input1 instanceof Axis)) {
            return;
        }
        ((Axis) input1).unjoin();
    }

    /**
     * instanceof also rejects null, so codes with no axis are skipped.
     */
    private static void flagAxisOnly(AxisCode axisCode, InputSource2 inputSource) {
        AbsAxis2 input1 = inputSource.getInputs()[axisCode.index];
        if (!(input1 instanceof Axis)) {
            return;
        }
        ((Axis) input1).flagOnly = true;
    }

    /**
     * Sets active and hidden together, so each call overwrites any earlier values of both flags on
     * that axis. Absent or non-Axis slots are skipped.
     */
    private static void configureAxis(AxisCode axisCode, InputSource2 inputSource, boolean active, boolean hide) {
        AbsAxis2 input1 = inputSource.getInputs()[axisCode.index];
        if (!(input1 instanceof Axis)) {
            return;
        }
        ((Axis) input1).active = active;
        ((Axis) input1).hidden = hide;
    }

    /**
     * Stops at the first pair that holds abs1 in any of its slots, or abs2 in its second slot or,
     * for an AxisGroup, its third slot. The instanceof test is needed because only groups carry a
     * third member, and members are matched by equals rather than identity.
     */
    private static boolean hasJointWith(InputSource2 inputSource, Control abs1, Control abs2) {
        boolean jointAny = false;
        for (AxisPair action : inputSource.getIdentity().getAxisPairs()) {
            boolean alreadyJointAbs1 = action.first.equals(abs1) || action.second.equals(abs1) || (action instanceof AxisGroup && ((AxisGroup) action).third.equals(abs1));
            boolean alreadyJointAbs2 = (abs2 != null && action.second.equals(abs1)) || action.second.equals(abs2) || (action instanceof AxisGroup && ((AxisGroup) action).third.equals(abs2));
            if (alreadyJointAbs1 || alreadyJointAbs2) {
                jointAny = true;
                break;
            }
        }
        return jointAny;
    }

    /**
     * Passing null as the second control leaves the result to where the given control sits, since
     * equals with null is false under the equals contract.
     */
    public static boolean isJointed(InputSource2 inputSource, Control absolute) {
        return hasJointWith(inputSource, absolute, null);
    }

}
