/*
 * Appends a multi-line, tab-indented text dump of a kernel input device to a caller's
 * StringBuilder. It writes a header with id, name and four flags, then key bindings, ready
 * absolute axes, not-ready absolute axes, non-null relative axes and, for a grabbed device, its
 * pressed points. Each section prints its heading once, and only when at least one entry follows
 * it. The three helper dumps take any InputSource2, so they can be called on their own.
 */
package com.torrolix.and.keymapper.domain;

import android.graphics.Point;

import com.torrolix.and.keymapper.domain.input.AbsAxis2;
import com.torrolix.and.keymapper.domain.input.Axis2;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.List;

public final class DeviceDumper {

    /**
     * Returns the whole builder's text, so anything already in sb before the call is part of the
     * result.
     */
    public static String dumpDevice(KernelInputDevice device, StringBuilder sb) {
        sb.append("\n\t");
        sb.append(device).append(" [").append(device.nameSuffix).append(", ").append(device.open ? "ON" : "OFF").append("]\n");
        sb.append("\t id=").append(device.getId()).append("\n");
        sb.append("\t name=").append(device.getName());
        // Both branches end the name line; the unique id is shown in brackets only when it is
        // present.
        if (device.uniqueId != null) {
            sb.append(" [").append(device.uniqueId).append("]\n");
        } else sb.append("\n");
        sb.append("\t g udlr=").append(device.mode);
        sb.append(", g_nume=").append(device.pointer);
        sb.append(", g_ikjl=").append(device.autoRepeat);
        sb.append(", g_wsad=").append(device.valid).append("\n");

        dumpKeys(device, sb);
        dumpAxes(device, sb);
        dumpMultiTouchAxes(device, sb);

        // Null slots in axes are skipped, so an array holding only nulls prints no rels heading.
        if (device.axes != null) {
            boolean header = false;
            for (Axis2 axis : device.axes) {
                if (axis != null) {
                    if (!header) {
                        sb.append("\t\trels:\n");
                        header = true;
                    }
                    sb.append("\t\t\t").append(axis).append("\n");
                }
            }
        }


        if (device.isGrabbed()) {
            boolean header = false;
            if (device.points != null) {
                for (int i = 0; i < device.points.length; i++) {
                    Point p = device.points[i];
                    // Points that are null or whose x is -1000 are left out; the printed number is
                    // the slot index in points, so the printed indices can skip numbers.
                    if (p != null && p.x != -1000) {
                        if (!header) {
                            sb.append("\t\tPoint pressed:\n");
                            header = true;
                        }
                        sb.append("\t\t\t").append(i).append("::").append(p).append("\n");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Prints the inputs whose isReady() is false; dumpAxes prints the rest, so together they cover
     * every non-null entry of getInputs().
     */
    public static void dumpMultiTouchAxes(InputSource2 inputDevice, StringBuilder sb) {
        boolean header = false;
        AbsAxis2 abs_ax[] = inputDevice.getInputs();
        if (abs_ax != null) {
            for (AbsAxis2 axis : abs_ax) {
                if (axis != null && !axis.isReady()) {
                    if (!header) {
                        sb.append("\t\tabs_mt:\n");
                        header = true;
                    }
                    sb.append("\t\t\t").append(axis).append("\n");
                }
            }
        }
    }

    public static void dumpAxes(InputSource2 inputDevice, StringBuilder sb) {
        boolean header = false;
        AbsAxis2[] abs_ax = inputDevice.getInputs();
        if (abs_ax != null) {
            for (AbsAxis2 axis : abs_ax) {
                if (axis != null && axis.isReady()) {
                    if (!header) {
                        sb.append("\t\tabs_ax:\n");
                        header = true;
                    }
                    sb.append("\t\t\t").append(axis).append("\n");
                }
            }
        }
    }

    public static void dumpKeys(InputSource2 inputDevice, StringBuilder sb) {
        List<KeyBinding> bindings = inputDevice.getIdentity().getBindings();
        if (bindings.size() > 0) {
            sb.append("\t\tkeys: ");
            for (KeyBinding binding : bindings) {
                // A binding with a known KeyCode prints its name, and any other falls back to the
                // binding's own label; each is followed by its value in brackets.
                KeyCode key = KeyCode.fromCode(binding.code);
                sb.append((key != null) ? key.toString() : binding.label).append("[").
                        append(binding.value).append("] ");
            }
            sb.append("\n");
        }
    }
}
