/*
 * Recognises one gamepad by its Bluetooth class and name, and decodes its frame id 7 into four
 * stick axes, a hat that drives the d-pad, and ten buttons. All other frames go to
 * MappedKeyDevice.handleFrame. The constructor fills keyMap so that key codes route to the same
 * bindings; every binding except select, start and the two thumb buttons receives two codes. Axis
 * values, lastHat and binding states persist between frames, so only changes are written.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.Locale;

public class LemonAbyDevice extends MappedKeyDevice {
    public static String NAME = "Lemon HID (ABY Mode)";

    /**
     * Requires a non-null device and sppSupport. It then checks that the major class is the
     * Android peripheral class (0x500), that the full device class is its keyboard subclass
     * (0x540), and that the upper-cased name contains the text checked here; a null name returns
     * false.
     */
    public static boolean isLemonDevice(BluetoothDevice device, boolean sppSupport){
        if ((device != null) && (sppSupport)) {
            int major = device.getBluetoothClass().getMajorDeviceClass();
            int minor = device.getBluetoothClass().getDeviceClass();

            return ((major == 0x500) && (minor == 0x540))
                    && ((device.getName() != null) && device.getName().toUpperCase(Locale.US).contains("LEMON JOYS"));
        }

        return false;
    }

    /**
     * Last hat nibble seen; it starts at 0, so the d-pad is only updated once the nibble differs
     * from that.
     */
    private int lastHat;
    private Axis leftX;
    private Axis leftY;
    private Axis rightX;
    private Axis rightY;
    private KeyBinding btnSelect;
    private KeyBinding btnStart;
    private KeyBinding btnThumbL;
    private KeyBinding btnThumbR;
    private KeyBinding btnA;
    private KeyBinding btnB;
    private KeyBinding btnX;
    private KeyBinding btnY;
    private KeyBinding btnL1;
    private KeyBinding btnR1;
    private KeyBinding dpadUp;
    private KeyBinding dpadDown;
    private KeyBinding dpadLeft;
    private KeyBinding dpadRight;
    private KeyBinding keyI;
    private KeyBinding keyK;
    private KeyBinding keyJ;
    private KeyBinding keyL;
    private KeyBinding keyW;
    private KeyBinding keyS;
    private KeyBinding keyA;
    private KeyBinding keyD;

    public LemonAbyDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception{
        super(connection, manager);

        connection.addressPrefix = "bt_lemonh:";
        connection.secure = true;
        connection.discoverable = true;

        // Left stick on X/Y and right stick on Z/RZ; each frame byte is read unsigned, 0..255.
        leftX = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, 0, 255, 32, 127, false);
        leftY = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, 0, 255, 32, 127, false);
        rightX = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, 0, 255, 32, 127, false);
        rightY = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, 0, 255, 32, 127, false);

        // Agrupado juntas
        connection.getIdentity().getAxisPairs().add(new AxisPair(leftX, leftY));
        connection.getIdentity().getAxisPairs().add(new AxisPair(rightX, rightY));

        // Records 8 for frame id 7; handleFrame itself reads bytes 0 to 6 of such a frame without
        // its own length check.
        frameLengths2.put((byte)7, 8);

        btnX = connection.addBinding(KeyCode.BTN_X);
        btnY = connection.addBinding(KeyCode.BTN_Y);
        btnA= connection.addBinding(KeyCode.BTN_A);
        btnB = connection.addBinding(KeyCode.BTN_B);
        btnSelect = connection.addBinding(KeyCode.BTN_SELECT);
        btnStart = connection.addBinding(KeyCode.BTN_START);
        btnL1 = connection.addBinding(KeyCode.BTN_L1);
        btnR1 = connection.addBinding(KeyCode.BTN_R1);
        btnThumbL = connection.addBinding(KeyCode.BTN_THUMBL);
        btnThumbR = connection.addBinding(KeyCode.BTN_THUMBR);

        dpadUp = connection.addBinding(KeyCode.DPAD_UP);
        dpadDown = connection.addBinding(KeyCode.DPAD_DOWN);
        dpadLeft = connection.addBinding(KeyCode.DPAD_LEFT);
        dpadRight = connection.addBinding(KeyCode.DPAD_RIGHT);

        keyI = connection.addBinding(KeyCode.I);
        keyK = connection.addBinding(KeyCode.K);
        keyJ = connection.addBinding(KeyCode.J);
        keyL = connection.addBinding(KeyCode.L);
        keyW = connection.addBinding(KeyCode.W);
        keyS = connection.addBinding(KeyCode.S);
        keyA = connection.addBinding(KeyCode.A);
        keyD = connection.addBinding(KeyCode.D);

        // Maps key codes to this device's bindings; later entries for the same binding add a
        // second code, for example both 26 and 23 lead to dpadUp.
        keyMap.put(29, btnSelect);
        keyMap.put(8, btnStart);
        keyMap.put(101, btnThumbL);
        keyMap.put(41, btnThumbR);

        keyMap.put(26, dpadUp);
        keyMap.put(22, dpadDown);
        keyMap.put(4, dpadLeft);
        keyMap.put(7, dpadRight);

        keyMap.put(82, keyW);
        keyMap.put(81, keyS);
        keyMap.put(80, keyA);
        keyMap.put(79, keyD);

        keyMap.put(12, keyI);
        keyMap.put(14, keyK);
        keyMap.put(13, keyJ);
        keyMap.put(18, keyL);

        keyMap.put(40, btnA);
        keyMap.put(5, btnB);
        keyMap.put(27, btnX);
        keyMap.put(28, btnY);

        keyMap.put(15, btnL1);
        keyMap.put(21, btnR1);

        keyMap.put(23, dpadUp);
        keyMap.put(10, dpadDown);
        keyMap.put(9, dpadLeft);
        keyMap.put(11, dpadRight);

        keyMap.put(49, keyW);
        keyMap.put(56, keyS);
        keyMap.put(54, keyA);
        keyMap.put(55, keyD);

        keyMap.put(19, keyI);
        keyMap.put(51, keyK);
        keyMap.put(47, keyJ);
        keyMap.put(48, keyL);

        keyMap.put(6, btnA);
        keyMap.put(17, btnB);
        keyMap.put(25, btnX);
        keyMap.put(16, btnY);

        keyMap.put(20, btnL1);
        keyMap.put(24, btnR1);

        transparent = false;

        syncKeys();
    }

    @Override
    protected final boolean handleFrame(byte rma1, byte transaction, byte [] data, int ipos) throws Exception {
        boolean handled = false;

        if (transaction==7) {

            boolean syn=false;

            // Each stick byte is masked to 0..255 and written only when it differs from the stored
            // axis value, so an unchanged stick sends nothing.
            final int ax = data[0] & 0xFF;

            if (leftX.value != ax) {
                leftX.value = ax;

                engine.writer.writeAxis(leftX.code, ax, connection);

                syn = true;
            }

            final int ay = data[1] & 0xFF;

            if (leftY.value != ay) {
                leftY.value = ay;

                engine.writer.writeAxis(leftY.code, ay, connection);

                syn = true;
            }

            final int bx = data[2] & 0xFF;

            if (rightX.value != bx) {
                rightX.value = bx;

                engine.writer.writeAxis(rightX.code, bx, connection);

                syn = true;
            }

            final int by = data[3] & 0xFF;

            if (rightY.value != by) {
                rightY.value = by;

                engine.writer.writeAxis(rightY.code, by, connection);

                syn = true;
            }

            // One SYN_REPORT closes the batch of axis writes, sent only when at least one axis
            // changed.
            if (syn) {
                engine.writer.writeSync(SynCode.SYN_REPORT.code, connection);
            }

            // The low nibble of byte 4 is the hat position, 0..15, translated through
            // InputLogger.codeMap into a bit set read as right=1, left=2, down=4, up=8.
            final int dpad_code = (data[4] & 0xf);

            if (dpad_code != lastHat) {
                int coded= InputLogger.codeMap[dpad_code];

                handleButton((coded&1), dpadRight);
                handleButton((coded&2), dpadLeft);
                handleButton((coded&4), dpadDown);
                handleButton((coded&8), dpadUp);

                lastHat = dpad_code;
            }

            // Bytes 5 and 6 form a big-endian 16-bit word, and the shift drops its two lowest
            // bits.
            int buttons = (((data[5] & 0xFF) << 8) | (data[6] & 0xFF)) >>> 2;

            boolean handledButtons = false;

            // Each >>>= consumes bits cumulatively, so the word's bits map as select 2, start 3,
            // thumbL 5, thumbR 6, A 8, B 9, X 11, Y 12, L1 14, R1 15; bits 4, 7, 10 and 13 are
            // skipped. For example, data[5]=0x80 sets bit 15 and presses R1.
            handledButtons|=handleButton(buttons&1, btnSelect);
            handledButtons|=handleButton((buttons>>>=1)&1, btnStart);
            handledButtons|=handleButton((buttons>>>=2)&1, btnThumbL);
            handledButtons|=handleButton((buttons>>>=1)&1, btnThumbR);
            handledButtons|=handleButton((buttons>>>=2)&1, btnA);
            handledButtons|=handleButton((buttons>>>=1)&1, btnB);
            handledButtons|=handleButton((buttons>>>=2)&1, btnX);
            handledButtons|=handleButton((buttons>>>=1)&1, btnY);
            handledButtons|=handleButton((buttons>>>=2)&1, btnL1);
            handledButtons|=handleButton((buttons>>>=1)&1, btnR1);

            // True when any axis changed or any handleButton call above returned true.
            handled = syn||handledButtons;
        } else {
            // Frames other than id 7 are decoded by MappedKeyDevice, which has keyMap available.
            handled = super.handleFrame(rma1, transaction, data, ipos);
        }

        return handled;
    }

    @Override
    public final String getDeviceName() {
        return NAME;
    }
}
