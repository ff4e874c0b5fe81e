package com.torrolix.and.keymapper.domain.engine.device.kernel;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A stand-in for the kernel behind the app's JNI library: evdev input nodes, uinput virtual devices
 * and the framebuffer. A handle is an index into the node table, as the app's callers use it.
 * A test or a run plugs in-memory input devices with plugDevice and feeds events with feed; the
 * engine reads them with pollInputDevice. The virtual devices (multitouch, keyboard, mouse,
 * joysticks) are nodes too; every inputReport* call is recorded on its node as the evdev events a
 * uinput device would emit ({type, code, value}), readable with getWritten.
 */
public final class InputDeviceNativeDelegate {

    public static final int EV_SYN = 0;
    public static final int EV_KEY = 1;
    public static final int EV_REL = 2;
    public static final int EV_ABS = 3;
    static final int SYN_REPORT = 0;
    static final int SYN_MT_REPORT = 2;
    static final int BTN_TOUCH = 0x14a;
    static final int REL_X = 0;
    static final int REL_Y = 1;
    static final int ABS_MT_SLOT = 0x2f;
    static final int ABS_MT_POSITION_X = 0x35;
    static final int ABS_MT_POSITION_Y = 0x36;
    static final int ABS_MT_TRACKING_ID = 0x39;

    static final class Node {
        String name;
        String path;
        int bus, vendor, product, version;
        int[] keys, rels, abses;
        boolean open, grabbed;
        final LinkedList<int[]> pending = new LinkedList<int[]>();
        final List<int[]> written = new ArrayList<int[]>();
    }

    static final List<Node> nodes = new ArrayList<Node>();
    static int nextEvent;
    static int fbX = -1, fbY = -1;
    static boolean fbOpen;

    private InputDeviceNativeDelegate() {
    }

    // ---- the test/run side: plug devices in, feed them, read what was written

    /**
     * Plugs in an input node /dev/input/eventN. abses holds records of 7 ints (code, value, min,
     * max, fuzz, flat, resolution). Returns its handle.
     */
    public static synchronized int plugDevice(String name, int bus, int vendor, int product, int version, int[] keys, int[] rels, int[] abses) {
        Node node = new Node();
        node.name = name;
        node.path = "/dev/input/event" + nextEvent++;
        node.bus = bus;
        node.vendor = vendor;
        node.product = product;
        node.version = version;
        node.keys = keys != null ? keys : new int[0];
        node.rels = rels != null ? rels : new int[0];
        node.abses = abses != null ? abses : new int[0];
        nodes.add(node);
        return nodes.size() - 1;
    }

    /** Removes every node, as a fresh boot would. */
    public static synchronized void unplugAll() {
        nodes.clear();
        nextEvent = 0;
    }

    /** Queues one event on a node; it is read by the next pollInputDevice of that handle. */
    public static synchronized void feed(int handle, int type, int code, int value) {
        node(handle).pending.add(new int[]{type, code, value});
    }

    /** The events written to a node so far, oldest first, as {type, code, value}. */
    public static synchronized List<int[]> getWritten(int handle) {
        return new ArrayList<int[]>(node(handle).written);
    }

    public static synchronized int findDevice(String name) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) != null && nodes.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized boolean isGrabbed(int handle) {
        return node(handle).grabbed;
    }

    public static synchronized void setFramebuffer(int width, int height) {
        fbX = width;
        fbY = height;
    }

    // ---- enumeration

    public static synchronized int getInputDeviceCount() {
        return nodes.size();
    }

    public static synchronized String getInputDeviceName(int handle) {
        return valid(handle) ? nodes.get(handle).name : null;
    }

    public static synchronized String getInputDeviceFilepath(int handle) {
        return valid(handle) ? nodes.get(handle).path : null;
    }

    public static synchronized int getInputDeviceBusType(int handle) {
        return node(handle).bus;
    }

    public static synchronized int getInputDeviceVendor(int handle) {
        return node(handle).vendor;
    }

    public static synchronized int getInputDeviceProduct(int handle) {
        return node(handle).product;
    }

    public static synchronized int getInputDeviceVersion(int handle) {
        return node(handle).version;
    }

    public static synchronized int[] getInputDeviceKeys(int handle) {
        return node(handle).keys.clone();
    }

    public static synchronized int[] getInputDeviceRels(int handle) {
        return node(handle).rels.clone();
    }

    public static synchronized int[] getInputDeviceAbses(int handle) {
        return node(handle).abses.clone();
    }

    // ---- open, close, grab

    /** 0 when opened, -1 for an unknown handle. */
    public static synchronized int openInputDevice(int handle, int flags) {
        if (!valid(handle)) {
            return -1;
        }
        nodes.get(handle).open = true;
        return 0;
    }

    public static synchronized int closeInputDevice(int handle) {
        if (!valid(handle)) {
            return -1;
        }
        Node node = nodes.get(handle);
        node.open = false;
        node.grabbed = false;
        return 0;
    }

    public static synchronized int reopenInputDevice(int handle) {
        if (!valid(handle)) {
            return -1;
        }
        nodes.get(handle).open = true;
        return 0;
    }

    public static synchronized int reopenInputDeviceR(int handle) {
        return reopenInputDevice(handle);
    }

    /** Exclusive access (EVIOCGRAB): only an open node can be grabbed. */
    public static synchronized int grabInputDevice(int handle) {
        if (!valid(handle) || !nodes.get(handle).open) {
            return -1;
        }
        nodes.get(handle).grabbed = true;
        return 0;
    }

    public static synchronized int releaseInputDevice(int handle) {
        if (!valid(handle)) {
            return -1;
        }
        nodes.get(handle).grabbed = false;
        return 0;
    }

    /** The next queued event of an open node as {type, code, value}, or null when there is none. */
    public static synchronized int[] pollInputDevice(int handle) {
        if (!valid(handle) || !nodes.get(handle).open) {
            return null;
        }
        return nodes.get(handle).pending.poll();
    }

    // ---- injection into a (virtual) device

    public static synchronized void inputReportKey(int handle, int code, int value) {
        write(handle, EV_KEY, code, value);
        sync(handle);
    }

    public static synchronized void inputReportAxis(int handle, int code, int value) {
        write(handle, EV_ABS, code, value);
        sync(handle);
    }

    public static synchronized void inputReportAxes(int handle, int code1, int value1, int code2, int value2) {
        write(handle, EV_ABS, code1, value1);
        write(handle, EV_ABS, code2, value2);
        sync(handle);
    }

    public static synchronized void inputReportRels(int handle, int code1, int value1, int code2, int value2) {
        write(handle, EV_REL, code1, value1);
        write(handle, EV_REL, code2, value2);
        sync(handle);
    }

    public static synchronized void inputReportMouseMove(int handle, int dx, int dy) {
        write(handle, EV_REL, REL_X, dx);
        write(handle, EV_REL, REL_Y, dy);
        sync(handle);
    }

    /** One contact of a protocol A frame; the frame ends with the Finish or Release call. */
    public static synchronized void inputReportTouchProtocolTypeA(int handle, int x, int y, int id) {
        write(handle, EV_ABS, ABS_MT_TRACKING_ID, id);
        write(handle, EV_ABS, ABS_MT_POSITION_X, x);
        write(handle, EV_ABS, ABS_MT_POSITION_Y, y);
        write(handle, EV_SYN, SYN_MT_REPORT, 0);
    }

    public static synchronized void inputReportTouchProtocolTypeAFinish(int handle) {
        sync(handle);
    }

    /** An empty protocol A frame: every contact lifted. */
    public static synchronized void inputReportTouchProtocolTypeARelease(int handle) {
        write(handle, EV_SYN, SYN_MT_REPORT, 0);
        sync(handle);
    }

    public static synchronized void inputReportTouchProtocolTypeBDown(int handle, int x, int y, int slot, int trackingId, int first) {
        write(handle, EV_ABS, ABS_MT_SLOT, slot);
        write(handle, EV_ABS, ABS_MT_TRACKING_ID, trackingId);
        write(handle, EV_ABS, ABS_MT_POSITION_X, x);
        write(handle, EV_ABS, ABS_MT_POSITION_Y, y);
        if (first != 0) {
            write(handle, EV_KEY, BTN_TOUCH, 1);
        }
        sync(handle);
    }

    public static synchronized void inputReportTouchProtocolTypeBMove(int handle, int x, int y, int slot) {
        write(handle, EV_ABS, ABS_MT_SLOT, slot);
        write(handle, EV_ABS, ABS_MT_POSITION_X, x);
        write(handle, EV_ABS, ABS_MT_POSITION_Y, y);
        sync(handle);
    }

    public static synchronized void inputReportTouchProtocolTypeBRelease(int handle, int slot, int last) {
        write(handle, EV_ABS, ABS_MT_SLOT, slot);
        write(handle, EV_ABS, ABS_MT_TRACKING_ID, -1);
        if (last != 0) {
            write(handle, EV_KEY, BTN_TOUCH, 0);
        }
        sync(handle);
    }

    // ---- uinput virtual devices

    /**
     * Creates a uinput device (or returns the one already there): a node with the given name and
     * capabilities, which the next scan finds like any other node.
     */
    public static synchronized int createUinputDevice(String name, int[] keys, int[] rels, int[] abses) {
        int handle = findDevice(name);
        return handle >= 0 ? handle : plugDevice(name, 6, 0, 0, 1, keys, rels, abses);
    }

    public static synchronized void destroyMt() {
        destroy("torrolix_mt");
    }

    public static synchronized void destroyKeyboard() {
        destroy("torrolix_kb");
    }

    public static synchronized void destroyMouse() {
        destroy("torrolix_ms");
    }

    public static synchronized void destroyUinputJoystick0() {
        destroy("torrolix_js0");
    }

    public static synchronized void destroyUinputJoystick1() {
        destroy("torrolix_js1");
    }

    public static synchronized void destroyUinputJoystick2() {
        destroy("torrolix_js2");
    }

    public static synchronized void destroyUinputJoystick3() {
        destroy("torrolix_js3");
    }

    // ---- framebuffer

    /** Opens the framebuffer; its size is the screen's unless setFramebuffer gave another. */
    public static synchronized int openFB() {
        if (fbX < 0 || fbY < 0) {
            fbX = Resources.getSystem().getDisplayMetrics().widthPixels;
            fbY = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        fbOpen = true;
        return 0;
    }

    public static synchronized int getFBX() {
        return fbOpen ? fbX : -1;
    }

    public static synchronized int getFBY() {
        return fbOpen ? fbY : -1;
    }

    public static synchronized void closeFB() {
        fbOpen = false;
    }

    // ----

    private static boolean valid(int handle) {
        return handle >= 0 && handle < nodes.size() && nodes.get(handle) != null;
    }

    private static Node node(int handle) {
        if (!valid(handle)) {
            throw new IllegalArgumentException("no input device " + handle);
        }
        return nodes.get(handle);
    }

    private static void write(int handle, int type, int code, int value) {
        if (valid(handle)) {
            nodes.get(handle).written.add(new int[]{type, code, value});
        }
    }

    private static void sync(int handle) {
        write(handle, EV_SYN, SYN_REPORT, 0);
    }

    /** The node leaves the table; later handles keep their index (the slot stays empty). */
    private static void destroy(String name) {
        int handle = findDevice(name);
        if (handle >= 0) {
            nodes.set(handle, null);
        }
    }
}
