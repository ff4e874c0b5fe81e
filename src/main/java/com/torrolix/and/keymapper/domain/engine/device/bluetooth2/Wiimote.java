/*
 * Drives a Bluetooth controller stream. handleFrame receives each incoming frame and decodes the
 * core buttons from its first two bytes. It then switches on the report id to decode an attached
 * extension's stick, buttons and analog values, or four infrared points, and writes key, absolute,
 * relative and SYN_REPORT events through engine.writer for this connection. Output goes back
 * through outputStream2 as fixed buffers with a few patched bytes: LED flags, a report-mode code
 * chosen by sendMode, and short command messages. A small initStep state machine, advanced by
 * replies, identifies an extension and sets classicMode or nunchukMode, which decides how later
 * frames are read; extension and infrared settings requested through synchronized setters are
 * applied by flushPending at the end of a later handleFrame call.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Point;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.bluetooth.RelSetup;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.Axis2;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisGroup;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.ClickMode;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.RelAxis;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;

public class Wiimote extends BluetoothStreamDevice {
    private static final String TAG33 = Wiimote.class.getSimpleName();
    /**
     * Keyed by report ids that also appear as cases in handleFrame; the whole map is passed to the
     * superclass constructor.
     */
    static HashMap<Byte, Integer> keyCodes = new HashMap<>();
    /**
     * Reference blocks compared byte by byte with the data returned for address 0xFA during
     * identification; a match with A or B selects classic mode, a match with C or D selects
     * nunchuk mode.
     */
    private static final byte[] expectedBlockA = {};
    private static final byte[] expectedBlockB = {};
    private static final byte[] expectedBlockC = {};
    private static final byte[] expectedBlockD = {};
    /**
     * Frame count at which handleFrame probes once for an extension when none has been identified;
     * commandCounter stops increasing one past this value.
     */
    private static int maxCounter = 15;
    /**
     * Positions in the two command buffers where sendMessageA and sendMessageB write their first
     * and second byte.
     */
    private static int commandIndexA = 5;
    private static int commandIndexB = 7;
    /**
     * Position in modeBuffer that sendMode overwrites with the report-mode code.
     */
    private static int modeIndex = 3;
    /**
     * Position in ledBuffer that sendLeds overwrites with the LED flags and the ledOn bit.
     */
    private static int ledIndex = 2;
    /**
     * Lookup used by processCursor to turn how far the infrared position moved into a relative
     * step; indexes are capped at dxCurveLimit, so any larger move gives the same step as a move
     * of 38.
     */
    public static final int[] dxCurve = {};
    public static final int dxCurveLimit = 38;
    /**
     * Set by processCursor from the latest coordinates; a point is valid only when neither of its
     * coordinates is 1023.
     */
    private boolean pointAValid;
    private boolean pointBValid;
    private boolean pointCValid;
    private boolean pointDValid;
    /**
     * Set by the synchronized setters and read without a lock at the end of each handleFrame call;
     * volatile makes a set from another thread visible to the frame handler.
     */
    private volatile boolean stateDirty;
    /**
     * Two separate command buffers: sendMessageB patches and writes commandBufferOff, sendMessageA
     * does the same with commandBufferOn, and each call overwrites the bytes left by the previous
     * call.
     */
    private final byte[] commandBufferOff = {};
    private final byte[] commandBufferOn = {};
    /**
     * Written once by onSocketOpened, after the report mode has been sent.
     */
    private final byte[] reportBuffer = {};
    private final byte[] ledBuffer = {};
    private final byte[] modeBuffer = {};
    /**
     * Holds the payload copied from a 0x21 frame; its 16 bytes fit the largest size that frame can
     * declare, since the size is a 4-bit field plus one.
     */
    private final byte[] dataBuffer = new byte[16];
    /**
     * Identification progress: 1 after the first message, 2 after the first acknowledgement, 3
     * after the second, at which point a 0x21 reply can set the mode; 0 means idle or aborted.
     */
    private int initStep = 0;
    /**
     * At most one of these is ever true: each is set only while both are false, and both are
     * cleared together when the extension is reported gone.
     */
    private boolean classicMode = false;
    private boolean nunchukMode = false;
    /**
     * Each live flag has a pending copy; the setters change only the pending one, and flushPending
     * copies it across and sends the matching output when the two differ.
     */
    private boolean extensionEnabled = false;
    private boolean pendingExtensionEnabled = extensionEnabled;
    private boolean irEnabled = false;
    private boolean pendingIrEnabled = irEnabled;
    private boolean ledOn = false;
    private boolean pendingLedOn = ledOn;
    /**
     * Holds the LED bits in its high nibble, as set by setLedFlags; sendLeds sends only that
     * nibble plus the ledOn bit.
     */
    private byte reportMode = 16;
    private byte pendingReportMode = reportMode;
    /**
     * Frames seen, counted up to maxCounter + 1; it is set straight to that limit when an
     * extension is reported, which also disables the one-time probe.
     */
    private int commandCounter = 0;
    /**
     * Last infrared position that produced relative motion; processCursor measures each new
     * position against it.
     */
    Point centerPoint = new Point();
    /**
     * These points store the value named Y in their x field and the value named X in their y
     * field, as processCursor sets them.
     */
    Point irPointA = new Point();
    Point irPointB = new Point();
    Point irPointC = new Point();
    Point irPointD = new Point();
    /**
     * The pad* bindings are read from the core buttons in the first two bytes of every frame, and
     * the btn* bindings from the classic extension data; without mlPadEnabled both sets refer to
     * the same bindings.
     */
    private KeyBinding dpadUp;
    private KeyBinding dpadDown;
    private KeyBinding dpadLeft;
    private KeyBinding dpadRight;
    private KeyBinding padA;
    private KeyBinding padB;
    private KeyBinding padX;
    private KeyBinding padY;
    private KeyBinding padSelect;
    private KeyBinding padStart;
    private KeyBinding padMode;
    private KeyBinding btnC;
    private KeyBinding btnZ;
    /**
     * 256-entry table indexed by a raw stick byte, filled in the constructor.
     */
    private int[] stickCurve;
    private Axis leftStickX;
    private Axis leftStickY;
    private KeyBinding btnA;
    private KeyBinding btnB;
    private KeyBinding btnX;
    private KeyBinding btnY;
    private KeyBinding btnSelect;
    private KeyBinding btnStart;
    private KeyBinding btnMode;
    private KeyBinding btnL1;
    private KeyBinding btnL2;
    private KeyBinding btnR1;
    private KeyBinding btnR2;
    /**
     * hatX and hatY take -1, 0 or 1 from the classic extension's direction bits.
     */
    private Axis hatX;
    private Axis hatY;
    /**
     * Aliases of leftStickX and leftStickY, so the classic and nunchuk sticks report through the
     * same axis objects.
     */
    private Axis leftXAxis;
    private Axis leftYAxis;
    private Axis accelZ;
    private Axis accelRz;
    private Axis brakeAxis;
    private Axis gasAxis;
    private Axis2 relX;
    private Axis2 relY;
    /**
     * Created only when the extension was requested; otherwise they stay null, extensionEnabled
     * stays false, and processNunchuk, flushPending and resetAxes never touch them.
     */
    private Axis throttleAxis;
    private Axis wheelAxis;
    private Axis rudderAxis;
    private Axis rxAxis;
    private Axis ryAxis;
    private Axis pressureAxis;

    static {
        keyCodes.put((byte) 0x20, 6);
        keyCodes.put((byte) 0x21, 21);
        keyCodes.put((byte) 0x22, 4);

        keyCodes.put((byte) 0x30, 2);
        keyCodes.put((byte) 0x31, 5);
        keyCodes.put((byte) 0x32, 10);
        keyCodes.put((byte) 0x33, 17);
        keyCodes.put((byte) 0x34, 21);
        keyCodes.put((byte) 0x35, 21);
        keyCodes.put((byte) 0x36, 21);
        keyCodes.put((byte) 0x37, 21);

        keyCodes.put((byte) 0x3d, 21);
    }

    /**
     * Builds all bindings and axes up front, registers the axis pairs and groups with the
     * connection identity, and queues the requested extension and infrared states; nothing is
     * written to the device here.
     */
    public Wiimote(BluetoothDeviceConnection deviceConnection, BluetoothDeviceManager deviceManager, boolean requestExtension, boolean irSupport, boolean mlPadEnabled)
            throws Exception {
        super(deviceConnection, deviceManager, keyCodes);
        connectSecure = false;
        deviceConnection.addressPrefix = "";

        {
            dpadUp = deviceConnection.getKeyBinding(KeyCode.DPAD_UP);
            dpadDown = deviceConnection.getKeyBinding(KeyCode.DPAD_DOWN);
            dpadLeft = deviceConnection.getKeyBinding(KeyCode.DPAD_LEFT);
            dpadRight = deviceConnection.getKeyBinding(KeyCode.DPAD_RIGHT);
            // With mlPadEnabled the core buttons get their own BTN_BASE bindings; otherwise they
            // are pointed at the classic bindings further down.
            if (mlPadEnabled) {
                padA = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE : KeyCode.BTN_A);
                padB = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE2 : KeyCode.BTN_B);
                padX = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE3 : KeyCode.BTN_X);
                padY = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE4 : KeyCode.BTN_Y);
                padSelect = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE5 : KeyCode.BTN_SELECT);
                padStart = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE6 : KeyCode.BTN_START);
                padMode = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE7 : KeyCode.BTN_MODE);
            }

            // C and Z move to BTN_BASE8 and BTN_BASE9 when mlPadEnabled is set.
            btnC = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE8 : KeyCode.BTN_C);
            btnZ = deviceConnection.getKeyBinding(mlPadEnabled ? KeyCode.BTN_BASE9 : KeyCode.BTN_Z);

            // Maps the raw stick reading (0-255) to 0-63 with dead zones at both ends
            stickCurve = new int[0x100];

            // Index 0x28 is skipped by all three loops and keeps Java's default 0, matching the
            // low dead zone.
            for (int i = 0; i < 0x28; ++i) {
                stickCurve[i] = 0;
            }

            for (int i = 0x29; i < 0xd7; ++i) {
                // Linear part: 41 maps to 0 and 214 to 62; for example 128 gives 63 * 87 / 174 =
                // 31.5, truncated to 31.
                stickCurve[i] = (int) (63.0 * (i - 41) / (215 - 41));
            }

            for (int i = 0xd7; i < 0x100; ++i) {
                stickCurve[i] = 63;
            }

            // The range 0 to 63 matches both the stickCurve output and the 6-bit classic stick
            // value.
            leftStickX = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.AXIS_X, 0, 63, 10, 32, false);
            leftStickY = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.AXIS_Y, 0, 63, 10, 32, false);
            deviceConnection.getIdentity().getAxisPairs().add(new AxisPair(leftStickX, leftStickY));

            btnA = deviceConnection.getKeyBinding(KeyCode.BTN_A);
            btnB = deviceConnection.getKeyBinding(KeyCode.BTN_B);
            btnX = deviceConnection.getKeyBinding(KeyCode.BTN_X);
            btnY = deviceConnection.getKeyBinding(KeyCode.BTN_Y);
            btnSelect = deviceConnection.getKeyBinding(KeyCode.BTN_SELECT);
            btnStart = deviceConnection.getKeyBinding(KeyCode.BTN_START);
            btnMode = deviceConnection.getKeyBinding(KeyCode.BTN_MODE);
            if (!mlPadEnabled) {
                padA = btnA;
                padB = btnB;
                padX = btnX;
                padY = btnY;
                padSelect = btnSelect;
                padStart = btnStart;
                padMode = btnMode;
            }
            btnL1 = deviceConnection.getKeyBinding(KeyCode.BTN_L1);
            btnL2 = deviceConnection.getKeyBinding(KeyCode.BTN_L2);
            btnR1 = deviceConnection.getKeyBinding(KeyCode.BTN_R1);
            btnR2 = deviceConnection.getKeyBinding(KeyCode.BTN_R2);

            hatX = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.HAT_X, -1, 1, 0, 0, false);
            hatY = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.HAT_Y, -1, 1, 0, 0, false);

            leftXAxis = leftStickX;
            leftYAxis = leftStickY;

            // The range 0 to 31 matches the 5-bit values that processButtons assembles for these
            // four axes.
            accelZ = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.AXIS_Z, 0, 31, 6, 0x10, false);
            accelRz = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.RZ, 0, 31, 6, 0x10, false);
            brakeAxis = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.BRAKE, 0, 31, 6, 0, false);
            gasAxis = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.GAS, 0, 31, 6, 0, false);
            deviceConnection.getIdentity().getAxisPairs().add(new AxisPair(accelZ, accelRz));
            deviceConnection.getIdentity().getAxisPairs().add(new AxisPair(hatX, hatY));

            // The relative axes exist only with infrared support; processCursor works only while
            // irEnabled is true, which flushPending can set only from this request, so relX and
            // relY are non-null whenever they are used.
            if (irSupport) {
                relX = deviceConnection.getRelAxis(RelAxis.REL_X);
                relY = deviceConnection.getRelAxis(RelAxis.REL_Y);
                RelSetup.addRelPair(RelAxis.REL_X, RelAxis.REL_Y, deviceConnection);
            }

            // The range -24 to 24 is for the values processNunchuk derives from bytes 2 to 4.
            if (requestExtension) {
                throttleAxis = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.THROTTLE, -24, 24, 4, 0, true);
                wheelAxis = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.WHEEL, -24, 24, 4, 0, true);
                rudderAxis = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.RUDDER, -24, 24, 4, 0, true);
                deviceConnection.getIdentity().getAxisPairs().add(new AxisGroup(throttleAxis, wheelAxis, rudderAxis));
            }

            if (requestExtension) {
                // The range -127 to 127 is for the normalized 10-bit values read in nunchuk mode.
                rxAxis = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.RX, -127, 127, 4, 0, true);
                ryAxis = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.RY, -127, 127, 4, 0, true);
                pressureAxis = BluetoothDeviceConnection.createAxis(deviceConnection, AxisCode.PRESSURE, -127, 127, 4, 0, true);
                deviceConnection.getIdentity().getAxisPairs().add(new AxisGroup(ryAxis, pressureAxis, rxAxis));
            }

        }

        deviceConnection.pairingMode = ClickMode.DOUBLE;
        deviceConnection.secure = true;

        // Both setters only mark the state dirty; the first handleFrame call applies them through
        // flushPending, which sends nothing for a value equal to the live one.
        setExtensionEnabled(requestExtension);
        setIrEnabled(irSupport);
    }

    @Override
    public final void closeStreams() {
        // LEDs are switched off first; any failure is ignored so that super.closeStreams still
        // runs.
        try {
            setLedFlags(false, false, false, false);
        } catch (Exception e) {
            // Nothing to do
        }
        super.closeStreams();
    }

    @Override
    public final void onSocketOpened(byte[] readBuffer, BluetoothSocket socket, BluetoothDeviceConnection deviceConnection) throws Exception {
        try {
            // Waits half a second before the first writes; an interrupt only cuts the wait short.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // Nothing to do
        }

        // Light the leds matching the connection index
        BigInteger lookup = BigInteger.valueOf(deviceConnection.getIndex() + 1);
        // BigInteger.testBit reads the low four bits of index + 1 as LED flags. Index 2 gives 3,
        // binary 0011, lighting the first two; an index of 15 gives 16, whose low four bits are
        // all zero.
        setLedFlags(lookup.testBit(0), lookup.testBit(1), lookup.testBit(2), lookup.testBit(3));
        // Writes go out in this order: LEDs, then the report mode, then reportBuffer.
        sendMode();
        outputStream2.write(reportBuffer);
        outputStream2.flush();
    }

    /**
     * Reads extension data starting at offset, laid out as classic or nunchuk data depending on
     * which flag is set; with neither flag set it does nothing. Events go out only for values that
     * changed, followed by one SYN_REPORT if any did.
     */
    private void processButtons(final byte[] readBuffer, final int offset) {
        if (classicMode) {
            // Bits are inverted so that a cleared bit reads as pressed; bit 0 of the first byte is
            // skipped by the initial shift.
            int button1 = ~readBuffer[offset + 4] & 0xFF;
            int button2 = ~readBuffer[offset + 5] & 0xFF;
            // Tracks whether any axis changed; the setKey calls do not touch it.
            int enabled = 0;
            int button1Temp = button1 >>> 1;

            // First byte, bits 1 to 5, give R2, Start, Mode, Select and L2; bits 6 and 7 are down
            // and right.
            setKey(button1Temp & 1, btnR2);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnStart);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnMode);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnSelect);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnL2);
            button1Temp = button1Temp >>> 1;

            int direction1 = button1Temp & 1; //down
            button1Temp = button1Temp >>> 1;
            int direction3 = button1Temp & 1; //right
            // Second byte: bit 0 is up, bit 1 is left, and bits 2 to 7 are R1, X, A, Y, B and L1.
            int direction0 = button2 & 1; //up
            button1Temp = button2;
            button1Temp = button1Temp >>> 1;
            int direction2 = button1Temp & 1; //left
            button1Temp = button1Temp >>> 1;

            setKey(button1Temp & 1, btnR1);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnX);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnA);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnY);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnB);
            button1Temp = button1Temp >>> 1;
            setKey(button1Temp & 1, btnL1);

            int newValue;

            // Right wins over left and down wins over up when both bits are set; for example right
            // and left pressed together give 1.
            newValue = (direction3 > 0) ? 1 : (direction2 > 0 ? -1 : 0);
            if (newValue != hatX.value) {
                hatX.value = newValue;
                engine.writer.writeEvent(hatX.code, newValue, connection);
                enabled = 1;
            }

            newValue = (direction1 > 0) ? 1 : (direction0 > 0 ? -1 : 0);
            if (newValue != hatY.value) {
                hatY.value = newValue;
                engine.writer.writeEvent(hatY.code, newValue, connection);
                enabled = 1;
            }

            {
                // Low six bits of the first byte, 0 to 63.
                int newLeftXAxisValue = readBuffer[offset] & 0x3f;
                if (newLeftXAxisValue != leftXAxis.value) {
                    leftXAxis.value = newLeftXAxisValue;
                    engine.writer.writeEvent(leftXAxis.code, newLeftXAxisValue, connection);
                    enabled = 1;
                }
            }

            {
                // Inverted, so a raw value of 0 gives 63.
                int newLeftYAxisValue = 0x3f - (readBuffer[offset + 1] & 0x3f);
                if (newLeftYAxisValue != leftYAxis.value) {
                    leftYAxis.value = newLeftYAxisValue;
                    engine.writer.writeEvent(leftYAxis.code, newLeftYAxisValue, connection);
                    enabled = 1;
                }
            }

            {
                // Five bits gathered from the top bits of three bytes: bits 6-7 of byte 0 become
                // bits 3-4, bits 6-7 of byte 1 become bits 1-2, and bit 7 of byte 2 becomes bit 0.
                // The masks remove any sign extension from shifting a byte.
                int newAccelZValue = ((readBuffer[offset] >>> 3) & 0x18) | ((readBuffer[offset + 1] >>> 5) & 0x6) | ((readBuffer[offset + 2] >>> 7) & 0x1);
                if (newAccelZValue != accelZ.value) {
                    accelZ.value = newAccelZValue;
                    engine.writer.writeEvent(accelZ.code, newAccelZValue, connection);
                    enabled = 1;
                }
            }

            {
                // Inverted low five bits of byte 2, so raw 0 gives 31.
                int newAccelRzValue = 0x1f - (readBuffer[offset + 2] & 0x1f);
                if (newAccelRzValue != accelRz.value) {
                    accelRz.value = newAccelRzValue;
                    engine.writer.writeEvent(accelRz.code, newAccelRzValue, connection);
                    enabled = 1;
                }
            }

            {
                // Bits 5-6 of byte 2 become bits 3-4 and bits 5-7 of byte 3 become bits 0-2,
                // giving 0 to 31.
                int newBrakeValue = ((readBuffer[offset + 2] >>> 2) & 0x18) | ((readBuffer[offset + 3] >>> 5) & 0x7);
                if (newBrakeValue != brakeAxis.value) {
                    brakeAxis.value = newBrakeValue;
                    engine.writer.writeEvent(brakeAxis.code, newBrakeValue, connection);
                    enabled = 1;
                }
            }

            {
                int newGasValue = readBuffer[offset + 3] & 0x1f;
                if (newGasValue != gasAxis.value) {
                    gasAxis.value = newGasValue;
                    engine.writer.writeEvent(gasAxis.code, newGasValue, connection);
                    enabled = 1;
                }
            }

            if (enabled != 0) {
                engine.writer.writeEvent(SynCode.SYN_REPORT.code, connection);
            }
        } else if (nunchukMode) {
            // C and Z come from bits 1 and 0 of byte 5 and count as pressed when the bit is clear.
            setKey(((readBuffer[offset + 5] & 0x2) == 0) ? 1 : 0, btnC);
            setKey(((readBuffer[offset + 5] & 0x1) == 0) ? 1 : 0, btnZ);

            boolean enabled = false;
            if (extensionEnabled) {
                // 10 bit accelerometer values
                int newForce0Value = ((((readBuffer[offset + 2]) & 0xff) << 2) | (((readBuffer[offset + 5] & 0xff) >>> 6) & 0x3)) & 0x3ff;
                int newForce1Value = ((((readBuffer[offset + 3]) & 0xff) << 2) | (((readBuffer[offset + 5] & 0xff) >>> 4) & 0x3)) & 0x3ff;
                int newForce2Value = ((((readBuffer[offset + 4]) & 0xff) << 2) | (((readBuffer[offset + 5] & 0xff) >>> 2) & 0x3)) & 0x3ff;

                // Dropping the two low bits gives back the original byte, recentred: 512 becomes
                // 128 - 128 = 0, and the range is -128 to 127.
                int newForce0ValueNormalized = (newForce0Value >>> 2) - 128;
                int newForce1ValueNormalized = (newForce1Value >>> 2) - 128;
                int newForce2ValueNormalized = (newForce2Value >>> 2) - 128;

                // Changes of exactly one step are ignored, so an axis moves only when the new
                // value differs by two or more; this filters one-step jitter.
                if (Math.abs(newForce0ValueNormalized - rxAxis.value) > 1) {
                    rxAxis.value = newForce0ValueNormalized;
                    engine.writer.writeEvent(rxAxis.code, newForce0ValueNormalized, connection);
                    enabled = true;
                }

                if (Math.abs(newForce1ValueNormalized - ryAxis.value) > 1) {
                    ryAxis.value = newForce1ValueNormalized;
                    engine.writer.writeEvent(ryAxis.code, newForce1ValueNormalized, connection);
                    enabled = true;
                }

                if (Math.abs(newForce2ValueNormalized - pressureAxis.value) > 1) {
                    pressureAxis.value = newForce2ValueNormalized;
                    engine.writer.writeEvent(pressureAxis.code, newForce2ValueNormalized, connection);
                    enabled = true;
                }
            }

            {
                int newXAxisValue = readBuffer[offset] & 0xff;
                int newYAxisValue = readBuffer[offset + 1] & 0xff;

                // The curve flattens both ends of the travel; subtracting from 64 inverts the
                // vertical reading.
                int newLeftXAxisValue = stickCurve[newXAxisValue];
                int newLeftYAxisValue = 64 - stickCurve[newYAxisValue];

                if (newLeftXAxisValue != leftStickX.value) {
                    leftStickX.value = newLeftXAxisValue;
                    engine.writer.writeEvent(leftStickX.code, newLeftXAxisValue, connection);
                    enabled = true;
                }

                if (newLeftYAxisValue != leftStickY.value) {
                    leftStickY.value = newLeftYAxisValue;
                    engine.writer.writeEvent(leftStickY.code, newLeftYAxisValue, connection);
                    enabled = true;
                }
            }

            if (enabled) {
                engine.writer.writeEvent(SynCode.SYN_REPORT.code, connection);
            }
        }
    }

    @Override
    protected final boolean handleFrame(byte transmission, byte reportId, byte[] readBuffer, int offset) throws Exception {
        // Core buttons are read from the first two bytes of every frame, whatever the report id; a
        // set bit means pressed.
        int buttons1 = readBuffer[1] & 0xff;
        int buttons0 = readBuffer[0] & 0xff;

        // Second byte: bits 0 to 4 are Y, X, B, A and Select, and bit 7 is Mode.
        setKey(buttons1 & 1, padY);
        buttons1 = buttons1 >>> 1;
        setKey(buttons1 & 1, padX);
        buttons1 = buttons1 >>> 1;
        setKey(buttons1 & 1, padB);
        buttons1 = buttons1 >>> 1;
        setKey(buttons1 & 1, padA);
        buttons1 = buttons1 >>> 1;
        setKey(buttons1 & 1, padSelect);
        // After four shifts, three more reach original bit 7.
        setKey(buttons1 >>> 3 & 1, padMode);

        // First byte: bits 0 to 3 are left, right, down and up, and bit 4 is Start.
        setKey(buttons0 & 1, dpadLeft);
        buttons0 = buttons0 >>> 1;
        setKey(buttons0 & 1, dpadRight);
        buttons0 = buttons0 >>> 1;
        setKey(buttons0 & 1, dpadDown);
        buttons0 = buttons0 >>> 1;
        setKey(buttons0 & 1, dpadUp);
        setKey(buttons0 >>> 1 & 1, padStart);

        switch (reportId) {
            case 0x20: {
                // Bit 1 of byte 2 flags an extension as connected; setting commandCounter past
                // maxCounter stops the one-time probe at the end of this method.
                boolean extensionConnected = (readBuffer[2] & 2) != 0;
                if (extensionConnected) {
                    commandCounter = maxCounter + 1;
                }
                // Acts only when the flag disagrees with the current mode. A new extension starts
                // identification at initStep 1; a lost one clears both modes, releases everything
                // they held and resends the report mode for the plain controller.
                if (extensionConnected != (classicMode || nunchukMode)) {
                    if (extensionConnected) {
                        sendMessageB((byte) 0xF0, (byte) 0x55);
                        initStep = 1;
                        break;
                    }
                    classicMode = false;
                    nunchukMode = false;
                    releaseButtons();
                    releaseIrButtons();
                    sendMode();
                }
                break;
            }
            case 0x21: {
                // A nonzero low nibble in byte 2 aborts identification.
                if ((readBuffer[2] & 0xf) != 0) {
                    initStep = 0;
                    break;
                }
                // The size is the high nibble plus one, 1 to 16, and the address is big-endian
                // from bytes 3 and 4; an oversized block or a short frame aborts identification
                // instead of being copied.
                byte size = (byte) ((byte) ((readBuffer[2] & 0xff) >>> 4) + 1);
                int address = readBuffer[3] << 8 | readBuffer[4] & 0xff;
                if (size > dataBuffer.length || readBuffer.length < 5 + size) {
                    initStep = 0;
                    break;
                }
                System.arraycopy(readBuffer, 5, dataBuffer, 0, size);
                byte[] data = dataBuffer;
                // Identify the attached extension
                if (address != 0x20 && address == 0xFA && size == expectedBlockA.length && initStep == 3) {
                    initStep = 0;
                    boolean matchesA = true;
                    for (int i = 0; i < size; i++) {
                        matchesA &= data[i] == expectedBlockA[i];
                    }
                    boolean matchesB = true;
                    for (int i = 0; i < size; i++) {
                        matchesB &= data[i] == expectedBlockB[i];
                    }
                    boolean matchesC = true;
                    for (int i = 0; i < size; i++) {
                        matchesC &= data[i] == expectedBlockC[i];
                    }
                    boolean matchesD = true;
                    for (int i = 0; i < size; i++) {
                        matchesD &= data[i] == expectedBlockD[i];
                    }
                    // A or B wins over C or D; if none match, no mode is set, and the next 0x20
                    // frame with the connected flag starts identification again.
                    if (!matchesA && !matchesB) {
                        if (matchesC || matchesD) {
                            releaseIrButtons();
                            nunchukMode = true;
                            sendMode();
                        }
                        break;
                    }
                    // For classic mode the held bindings are released first, then a command
                    // message and the new report mode are sent.
                    releaseButtons();
                    classicMode = true;
                    sendMessageA((byte) 0x20, (byte) 0x10);
                    sendMode();
                }
                break;
            }
            case 0x22:
                // A byte 2 of 0x16 counts as an acknowledgement that advances identification. Step
                // 1 sends the second message; step 2 sends sendMessageA with 0xFA, the same
                // address a 0x21 reply must carry to be matched.
                if (readBuffer[2] == 0x16) {
                    switch (initStep) {
                        case 1:
                            sendMessageB((byte) 0xFB, (byte) 0x00);
                            initStep = 2;
                            break;
                        case 2:
                            sendMessageA((byte) 0xFA, (byte) 0x06);
                            initStep = 3;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // These report ids match the mode codes that sendMode chooses; the offsets give where
            // the button and infrared data start in each layout.
            case 0x31:
                processNunchuk(readBuffer);
                break;
            case 0x32:
                processButtons(readBuffer, 2);
                break;
            case 0x33:
                processNunchuk(readBuffer);
                break;
            case 0x34:
                processButtons(readBuffer, 4);
                break;
            case 0x35:
                processNunchuk(readBuffer);
                processButtons(readBuffer, 5);
                break;
            case 0x36:
                processCursor(readBuffer, 2);
                processButtons(readBuffer, 12);
                break;
            case 0x37:
                processNunchuk(readBuffer);
                processCursor(readBuffer, 5);
                processButtons(readBuffer, 15);
                break;
            default:
                break;
        }

        // One-time probe: on the frame where the counter equals maxCounter, normally the sixteenth
        // handled, identification starts if no mode is set; the counter then stops at maxCounter +
        // 1.
        if (commandCounter == maxCounter && !classicMode && !nunchukMode) {
            sendMessageB((byte) 0xF0, (byte) 0x55);
            initStep = 1;
        }
        if (commandCounter <= maxCounter) {
            commandCounter++;
        }
        // Pending changes are applied here, after the frame is decoded, so the setters never write
        // to the stream themselves.
        if (stateDirty) {
            flushPending();
        }
        return false;
    }

    /**
     * Reads bytes 2 to 4 as three offsets around 0x78 whenever the extension is enabled,
     * regardless of classicMode or nunchukMode.
     */
    private boolean processNunchuk(byte[] readBuffer) {
        boolean enabled = false;
        if (extensionEnabled) {
            // For example, raw 0x80 gives 8 and raw 0x78 gives 0.
            int newThrottleValue = (readBuffer[2] & 0xff) - 0x78;
            int newWheelValue = (readBuffer[3] & 0xff) - 0x78;
            int newRudderValue = (readBuffer[4] & 0xff) - 0x78;

            // Uses the same two-step threshold as the nunchuk force axes.
            if (Math.abs(newThrottleValue - throttleAxis.value) > 1) {
                throttleAxis.value = newThrottleValue;
                engine.writer.writeEvent(throttleAxis.code, newThrottleValue, connection);
                enabled = true;
            }

            if (Math.abs(newWheelValue - wheelAxis.value) > 1) {
                wheelAxis.value = newWheelValue;
                engine.writer.writeEvent(wheelAxis.code, newWheelValue, connection);
                enabled = true;
            }

            if (Math.abs(newRudderValue - rudderAxis.value) > 1) {
                rudderAxis.value = newRudderValue;
                engine.writer.writeEvent(rudderAxis.code, newRudderValue, connection);
                enabled = true;
            }

            if (enabled) {
                engine.writer.writeEvent(SynCode.SYN_REPORT.code, connection);
            }
        }
        // Returns whether any event was written.
        return enabled;
    }

    /**
     * Decodes four infrared points from ten bytes at offset, picks one or two valid ones, and
     * emits relative motion from how far their position moved from centerPoint.
     */
    private void processCursor(byte[] readBuffer, final int offset) {
        boolean enabled = false;

        if (irEnabled) {
            // Bytes 2 and 7 each carry the high bits of all four coordinates of two points.
            int auxC = readBuffer[offset + 2];
            int auxD = readBuffer[offset + 7];

            // Each coordinate is ten bits: two high bits from the shared byte plus a full low
            // byte. For example, auxC 0xC0 and byte 0x34 give 0x300 | 0x34 = 820.
            int newXAValue = (auxC & 0XC0) << 2 | readBuffer[offset + 1] & 0xFF;
            int newYAValue = (auxC & 0X30) << 4 | readBuffer[offset] & 0xFF;

            int newXBValue = (auxC & 0XC) << 6 | readBuffer[offset + 4] & 0xFF;
            int newYBValue = (auxC & 0X3) << 8 | readBuffer[offset + 3] & 0xFF;

            int newXCValue = (auxD & 0XC0) << 2 | readBuffer[offset + 6] & 0xFF;
            int newYCValue = (auxD & 0X30) << 4 | readBuffer[offset + 5] & 0xFF;

            int newXDValue = (auxD & 0XC) << 6 | readBuffer[offset + 9] & 0xFF;
            int newYDValue = (auxD & 0X3) << 8 | readBuffer[offset + 8] & 0xFF;

            // A coordinate of 1023 marks an undetected point
            if (newYAValue != irPointA.x || newXAValue != irPointA.y) {
                irPointA.set(newYAValue, newXAValue);
                pointAValid = newYAValue != 1023 && newXAValue != 1023;
                enabled = true;
            }

            if (newYBValue != irPointB.x || newXBValue != irPointB.y) {
                irPointB.set(newYBValue, newXBValue);
                pointBValid = newYBValue != 1023 && newXBValue != 1023;
                enabled = true;
            }

            if (newYCValue != irPointC.x || newXCValue != irPointC.y) {
                irPointC.set(newYCValue, newXCValue);
                pointCValid = newYCValue != 1023 && newXCValue != 1023;
                enabled = true;
            }

            if (newYDValue != irPointD.x || newXDValue != irPointD.y) {
                irPointD.set(newYDValue, newXDValue);
                pointDValid = newYDValue != 1023 && newXDValue != 1023;
                enabled = true;
            }

            // Any point change, valid or not, triggers a new calculation.
            if (enabled) {
                Point firstPoint;
                Point secondPoint = null;

                // The first point is the first valid one in A, B, C, D order.
                if (pointAValid) {
                    firstPoint = irPointA;
                } else if (pointBValid) {
                    firstPoint = irPointB;
                } else if (pointCValid) {
                    firstPoint = irPointC;
                } else if (pointDValid) {
                    firstPoint = irPointD;
                } else {
                    firstPoint = null;
                }

                if (firstPoint != null) {
                    // The second point is the next valid one after the first and is used only when
                    // its x differs; if that candidate shares x, no later point is tried.
                    if (pointAValid && firstPoint != irPointA) {
                        if (Math.abs(firstPoint.x - irPointA.x) > 0) secondPoint = irPointA;
                    } else if (pointBValid && firstPoint != irPointB) {
                        if (Math.abs(firstPoint.x - irPointB.x) > 0) secondPoint = irPointB;
                    } else if (pointCValid && firstPoint != irPointC) {
                        if (Math.abs(firstPoint.x - irPointC.x) > 0) secondPoint = irPointC;
                    } else if (pointDValid && Math.abs(firstPoint.x - irPointD.x) > 0) {
                        secondPoint = irPointD;
                    }

                    int newIrXValue;
                    int newIrYValue;
                    if (secondPoint != null) {
                        // Takes the midpoint of the two: x values 400 and 600 give 500.
                        newIrXValue = (Math.abs(firstPoint.x + secondPoint.x)) / 2;
                        newIrYValue = (Math.abs(firstPoint.y + secondPoint.y)) / 2;
                    } else {
                        newIrXValue = firstPoint.x;
                        newIrYValue = firstPoint.y;
                    }

                    int dX0 = centerPoint.x - newIrXValue;
                    int dY0 = centerPoint.y - newIrYValue;

                    // Each difference is mapped through dxCurve by its magnitude, capped at index
                    // 38, and its sign is restored, with dY taking the opposite sign to dX. For
                    // example dX0 = 10 gives dxCurve[10], and dX0 = -50 gives -dxCurve[38].
                    int dX = dX0 >= 0 ? dxCurve[Math.min(dX0, dxCurveLimit)] : -dxCurve[Math.min(-dX0, dxCurveLimit)];
                    int dY = dY0 >= 0 ? -dxCurve[Math.min(dY0, dxCurveLimit)] : dxCurve[Math.min(-dY0, dxCurveLimit)];

                    // centerPoint moves only when a step is emitted, so small moves that map to 0
                    // add up against the old center until they produce motion.
                    if (dX != 0 || dY != 0) {
                        relX.value = dX;
                        relY.value = dY;
                        centerPoint.x = newIrXValue;
                        centerPoint.y = newIrYValue;
                        engine.writer.writeRelEvent(relX.code, relX.value, connection);
                        engine.writer.writeRelEvent(relY.code, relY.value, connection);
                        engine.writer.writeEvent(SynCode.SYN_REPORT.code, connection);
                    }
                }
            }
        }
    }

    /**
     * Applies the pending LED, infrared and extension state in that order. It is synchronized with
     * the setters, so a setter waits for the flush to finish, and its change stays dirty for the
     * next frame.
     */
    private synchronized void flushPending() throws Exception {
        stateDirty = false;

        if (reportMode != pendingReportMode || ledOn != pendingLedOn) {
            reportMode = pendingReportMode;
            ledOn = pendingLedOn;
            sendLeds();
        }

        // Turning infrared on or off writes seven messages with 50 ms pauses, so this frame's
        // handling is held for at least 350 ms.
        if (irEnabled != pendingIrEnabled) {
            irEnabled = pendingIrEnabled;
            for (int i = 0; i <= 6; ++i) {
                switch (i) {
                    case 0:
                        outputStream2.write(new byte[]{});
                        outputStream2.flush();
                        break;
                    case 1:
                        outputStream2.write(new byte[]{});
                        outputStream2.flush();
                        break;
                    case 2:
                        outputStream2.write(new byte[]{});
                        outputStream2.flush();
                        break;
                    case 3:
                        outputStream2.write(new byte[]{});
                        outputStream2.flush();
                        break;
                    case 4:
                        outputStream2.write(new byte[]{});
                        outputStream2.flush();
                        break;
                    case 5:
                        outputStream2.write(new byte[]{});
                        outputStream2.flush();
                        break;
                    case 6:
                        outputStream2.write(new byte[]{});
                        outputStream2.flush();
                        break;
                    default:
                        break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Nothing to do
                }
            }
        }

        // A newly enabled extension starts its throttle, wheel and rudder axes at their defaults,
        // and in nunchuk mode the stick and force axes are reset too. The report mode is resent
        // whenever the flag changes, in either direction.
        if (extensionEnabled != pendingExtensionEnabled) {
            extensionEnabled = pendingExtensionEnabled;
            if (extensionEnabled) {
                if (extensionEnabled) {
                    throttleAxis.value = throttleAxis.defaultValue;
                    wheelAxis.value = wheelAxis.defaultValue;
                    rudderAxis.value = rudderAxis.defaultValue;

                    engine.writer.writeEvent(throttleAxis.code, throttleAxis.value, connection);
                    engine.writer.writeEvent(wheelAxis.code, wheelAxis.value, connection);
                    engine.writer.writeEvent(rudderAxis.code, rudderAxis.value, connection);

                    engine.writer.writeEvent(SynCode.SYN_REPORT.code, connection);
                }

                if (nunchukMode) {
                    resetAxes();
                }
            }

            sendMode();
        }
    }

    /**
     * Releases every classic binding and returns all classic axes to their defaults, closed by a
     * single SYN_REPORT. Because the pad* bindings may share these bindings, core buttons held at
     * that moment are released too.
     */
    private void releaseButtons() {
        btnA.value = 0;
        engine.writer.writeKeyEvent(btnA.code, 0, connection);
        btnB.value = 0;
        engine.writer.writeKeyEvent(btnB.code, 0, connection);
        btnX.value = 0;
        engine.writer.writeKeyEvent(btnX.code, 0, connection);
        btnY.value = 0;
        engine.writer.writeKeyEvent(btnY.code, 0, connection);
        btnL1.value = 0;
        engine.writer.writeKeyEvent(btnL1.code, 0, connection);
        btnL2.value = 0;
        engine.writer.writeKeyEvent(btnL2.code, 0, connection);
        btnR1.value = 0;
        engine.writer.writeKeyEvent(btnR1.code, 0, connection);
        btnR2.value = 0;
        engine.writer.writeKeyEvent(btnR2.code, 0, connection);
        btnSelect.value = 0;
        engine.writer.writeKeyEvent(btnSelect.code, 0, connection);
        btnStart.value = 0;
        engine.writer.writeKeyEvent(btnStart.code, 0, connection);
        btnMode.value = 0;
        engine.writer.writeKeyEvent(btnMode.code, 0, connection);

        // leftXAxis and leftYAxis are the same objects as the nunchuk stick axes.
        leftXAxis.value = leftXAxis.defaultValue;
        leftYAxis.value = leftYAxis.defaultValue;
        accelZ.value = accelZ.defaultValue;
        accelRz.value = accelRz.defaultValue;
        brakeAxis.value = brakeAxis.defaultValue;
        gasAxis.value = gasAxis.defaultValue;
        hatX.value = hatX.defaultValue;
        hatY.value = hatY.defaultValue;

        engine.writer.writeEvent(leftXAxis.code, leftXAxis.value, connection);
        engine.writer.writeEvent(leftYAxis.code, leftYAxis.value, connection);
        engine.writer.writeEvent(accelZ.code, accelZ.value, connection);
        engine.writer.writeEvent(accelRz.code, accelRz.value, connection);
        engine.writer.writeEvent(brakeAxis.code, brakeAxis.value, connection);
        engine.writer.writeEvent(gasAxis.code, gasAxis.value, connection);
        engine.writer.writeEvent(hatX.code, hatX.value, connection);
        engine.writer.writeEvent(hatY.code, hatY.value, connection);

        engine.writer.writeEvent(SynCode.SYN_REPORT.code, connection);

    }

    /**
     * Releases C and Z and resets the nunchuk axes; resetAxes sends its own SYN_REPORT.
     */
    private void releaseIrButtons() {
        btnC.value = 0;
        engine.writer.writeKeyEvent(btnC.code, 0, connection);
        btnZ.value = 0;
        engine.writer.writeKeyEvent(btnZ.code, 0, connection);

        resetAxes();
    }

    private void resetAxes() {
        leftStickX.value = leftStickX.defaultValue;
        leftStickY.value = leftStickY.defaultValue;
        engine.writer.writeEvent(leftStickX.code, leftStickX.value, this.connection);
        engine.writer.writeEvent(leftStickY.code, leftStickY.value, this.connection);

        // The force axes are null unless the extension was requested, and extensionEnabled can be
        // true only then.
        if (extensionEnabled) {
            rxAxis.value = rxAxis.defaultValue;
            ryAxis.value = ryAxis.defaultValue;
            pressureAxis.value = pressureAxis.defaultValue;

            engine.writer.writeEvent(rxAxis.code, rxAxis.value, connection);
            engine.writer.writeEvent(ryAxis.code, ryAxis.value, connection);
            engine.writer.writeEvent(pressureAxis.code, pressureAxis.value, connection);
        }

        engine.writer.writeEvent(SynCode.SYN_REPORT.code, connection);
    }

    /**
     * Records the request under the object lock; flushPending applies it on the frame path.
     */
    private synchronized void setExtensionEnabled(boolean pendingExtensionEnabled) {
        stateDirty = true;
        this.pendingExtensionEnabled = pendingExtensionEnabled;
    }

    /**
     * Follows the same pattern as setExtensionEnabled, for the infrared state.
     */
    private synchronized void setIrEnabled(boolean enabled) {
        stateDirty = true;
        pendingIrEnabled = enabled;
    }

    private void setLedFlags(boolean led1, boolean led2, boolean led3, boolean led4) throws Exception {
        // LED flags go in bits 4 to 7: led1 gives 0x10, led2 0x20, led3 0x40 and led4 0x80, so all
        // four give 0xF0. The value is sent at once, outside the pending mechanism.
        reportMode = (byte) (((led1 ? 0x10 : 0x00) | (led2 ? 0x20 : 0x00) | (led3 ? 0x40 : 0x00) | (led4 ? 0x80 : 0x00)));
        sendLeds();
    }

    @Override
    public String toString() {
        // Combines the class's simple name with the connection's text form.
        return (TAG33 + "[" + connection + "]");
    }

    /**
     * Picks the report-mode code from the mode and flag combination and writes it. handleFrame has
     * a case for each code except 0x30, for which only the core buttons are decoded.
     */
    private void sendMode() throws IOException {
        int modeCode;
        // With an identified extension, both flags give 0x37, the extension alone 0x35, infrared
        // alone 0x36 and neither 0x32; without one the same table gives 0x37, 0x31, 0x36 and 0x30.
        if (classicMode || nunchukMode) {
            modeCode = 0x37;
            if (extensionEnabled) {
                if (!irEnabled) {
                    modeCode = 0x35;
                }
            } else {
                modeCode = irEnabled ? 0x36 : 0x32;
            }
        } else {
            modeCode = 0x37;
            if (extensionEnabled) {
                if (!irEnabled) {
                    modeCode = 0x31;
                }
            } else {
                modeCode = irEnabled ? 0x36 : 0x30;
            }
        }

        modeBuffer[modeIndex] = (byte) (modeCode);
        outputStream2.write(modeBuffer);
        outputStream2.flush();
    }

    /**
     * Patches msb and lsb into commandBufferOn and writes the whole buffer; sendMessageB does the
     * same with commandBufferOff.
     */
    private void sendMessageA(byte msb, byte lsb) throws IOException {
        commandBufferOn[commandIndexA] = msb;
        commandBufferOn[commandIndexB] = lsb;
        outputStream2.write(commandBufferOn);
        outputStream2.flush();
    }

    private void sendMessageB(byte msb, byte lsb) throws IOException {
        commandBufferOff[commandIndexA] = msb;
        commandBufferOff[commandIndexB] = lsb;
        outputStream2.write(commandBufferOff);
        outputStream2.flush();
    }

    /**
     * The high nibble of reportMode carries the LED flags and bit 0 the ledOn state; for example,
     * reportMode 0x30 with ledOn false sends 0x30.
     */
    private void sendLeds() throws IOException {
        ledBuffer[ledIndex] = (byte) ((reportMode & 0xf0) | (ledOn ? 1 : 0));
        outputStream2.write(ledBuffer);
        outputStream2.flush();
    }

    /**
     * Requires a non-null device, the enabled flag and a non-null name; Locale.US keeps the
     * upper-casing independent of the default locale.
     */
    public static boolean isMatchingDevice(BluetoothDevice device, boolean enabled) {
        return device != null && enabled && device.getName() != null && device.getName().toUpperCase(Locale.US).contains("");
    }

    @Override
    public final String getDeviceName() {
        return ("Wiimote");
    }

}
