/*
 * Turns Ouya controller HID report 7 into stick, trigger, relative pointer and button events. The
 * constructor registers a relative X/Y pair, six absolute axes and fourteen key bindings,
 * including a mouse button. handleFrame writes absolute axes only when their value changes, but
 * writes relative deltas whenever they are nonzero. It then writes one SYN_REPORT if anything was
 * written, and after that unpacks the button word and the mouse bit. It returns true for every
 * report 7 and false for any other report ID.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.bluetooth.RelSetup;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.Axis2;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.RelAxis;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.HashMap;
import java.util.Locale;

public class OuyaHid extends BluetoothStreamDevice {
    protected static final String        TAG        = OuyaHid.class.getSimpleName();
    /**
     * Returned by getDeviceName.
     */
    public static         String         deviceName = "Ouya HID";
    /**
     * Report 7 maps to 11. The handler reads data[0] through data[10], eleven bytes.
     */
    static  HashMap<Byte, Integer> keyMap     = new HashMap<>();
    private       KeyBinding      btnA;
    private       KeyBinding      btnB;
    private       KeyBinding      btnL1;
    private       KeyBinding      btnMouse;
    private       KeyBinding      btnR1;
    private       KeyBinding      btnStart;
    private       KeyBinding      btnThumbL;
    private       KeyBinding      btnThumbR;
    private       KeyBinding      btnX;
    private       KeyBinding      btnY;
    private       Axis            brakeAxis;
    private       KeyBinding      dpadDown;
    private       KeyBinding      dpadLeft;
    private       KeyBinding      dpadRight;

    private KeyBinding dpadUp;

    private Axis  gasAxis;
    private Axis2 relX;
    private Axis2 relY;
    private Axis  stickLeftX;
    private Axis  stickLeftY;
    private Axis  stickRightX;
    private Axis  stickRightY;

    private String[] labels;

    static {
        keyMap.put((byte) 7, 11);
    }

    /**
     * super runs first so the connection and keyMap are in place before any axes or bindings are
     * registered on it.
     */
    public OuyaHid(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception {
        super(connection, manager, keyMap);
        connection.addressPrefix = "bt_ouyahid:";
        this.labels = new String[bufferSize()];
        this.closeOnError = false;
        // Relative X and Y are registered together as a pair through RelSetup. Their deltas come
        // from data[9] and data[10].
        relX = connection.addAxis(RelAxis.REL_X);
        relY = connection.addAxis(RelAxis.REL_Y);
        RelSetup.addRelPair(RelAxis.REL_X, RelAxis.REL_Y, connection);
        btnMouse = connection.addBinding(KeyCode.BTN_MOUSE);
        // Stick axes span 0 to 255, the range of an unsigned report byte.
        stickLeftX = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, 0, 255, 32, 127, false);
        stickLeftY = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, 0, 255, 32, 127, false);
        stickRightX = BluetoothDeviceConnection.createAxis(connection, AxisCode.RX, 0, 255, 32, 127, false);
        stickRightY = BluetoothDeviceConnection.createAxis(connection, AxisCode.RY, 0, 255, 32, 127, false);
        // Brake is fed from data[4] and gas from data[5].
        brakeAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.BRAKE, 0, 255, 12, 0, false);
        gasAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.GAS, 0, 255, 12, 0, false);
        connection.getIdentity().getAxisPairs().add(new AxisPair(stickLeftX, stickLeftY));
        connection.getIdentity().getAxisPairs().add(new AxisPair(stickRightX, stickRightY));
        btnX = connection.addBinding(KeyCode.BTN_X);
        btnY = connection.addBinding(KeyCode.BTN_Y);
        btnA = connection.addBinding(KeyCode.BTN_A);
        btnB = connection.addBinding(KeyCode.BTN_B);
        btnStart = connection.addBinding(KeyCode.BTN_START);
        btnL1 = connection.addBinding(KeyCode.BTN_L1);
        btnR1 = connection.addBinding(KeyCode.BTN_R1);
        btnThumbL = connection.addBinding(KeyCode.BTN_THUMBL);
        btnThumbR = connection.addBinding(KeyCode.BTN_THUMBR);
        dpadUp = connection.addBinding(KeyCode.DPAD_UP);
        dpadDown = connection.addBinding(KeyCode.DPAD_DOWN);
        dpadLeft = connection.addBinding(KeyCode.DPAD_LEFT);
        dpadRight = connection.addBinding(KeyCode.DPAD_RIGHT);
    }

    /**
     * Matching only happens during auto-detection. A null device or a null name never matches. A
     * name containing OUYA in any case matches.
     */
    public static boolean matchesDevice(BluetoothDevice device, boolean isAutoDetect) {
        if(device == null) {
            return false;
        } else if(!isAutoDetect) {
            return false;
        } else {
            if(device.getName() == null) {
                return false;
            }
            return device.getName().toUpperCase(Locale.US).contains("OUYA");
        }
    }

    @Override
    public final void onSocketOpened(byte[] data, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
    }

    /**
     * Returns handled, not didEvent, so report 7 reports true even when nothing changed.
     */
    @Override
    protected final boolean handleFrame(byte start, byte reportId, byte[] data, int read) throws Exception
    {
        boolean didEvent = false;
        boolean handled = true;
        if(reportId == 7) {
            // Each absolute axis keeps its last value and is written only when the new byte
            // differs.
            int lx = data[0] & 0xFF;
            if(stickLeftX.value !=  lx) {
                stickLeftX.value = lx;
                engine.writer.writeEvent(stickLeftX.code, lx, connection);
                didEvent = true;
            }

            int ly = data[1] & 0xFF;
            if(stickLeftY.value != ly) {
                stickLeftY.value = ly;
                engine.writer.writeEvent(stickLeftY.code, ly, connection);
                didEvent = true;
            }
            int rx = data[2] & 0xFF;
            if(stickRightX.value != rx) {
                stickRightX.value = rx;
                engine.writer.writeEvent(stickRightX.code, rx, connection);
                didEvent = true;
            }
            int ry= data[3] & 0xFF;
            if(stickRightY.value != ry) {
                stickRightY.value = ry;
                engine.writer.writeEvent(stickRightY.code, ry, connection);
                didEvent = true;
            }
            int leftTrigger = data[4] & 0xFF;
            if(brakeAxis.value != leftTrigger) {
                brakeAxis.value = leftTrigger;
                engine.writer.writeEvent(brakeAxis.code, leftTrigger, connection);
                didEvent = true;
            }

            int rightTrigger = data[5] & 0xFF;
            if(gasAxis.value != rightTrigger) {
                gasAxis.value = rightTrigger;
                engine.writer.writeEvent(gasAxis.code, rightTrigger, connection);
                didEvent = true;
            }
            // Casting to byte makes the delta signed, from -128 to 127; for example, 0xFF becomes
            // -1.
            byte dx = (byte) (data[9] & 0xFF);
            // Relative motion is not compared with the previous value. Any nonzero delta is
            // written every report, and a zero delta writes nothing.
            if(dx != 0) {
                relX.value = dx;
                engine.writer.writeRelEvent(relX.code, dx, this.connection);
                didEvent = true;
            }

            byte dy =  (byte) (data[10] & 0xFF);
            if(dy != 0) {
                relY.value = dy;
                engine.writer.writeRelEvent(relY.code, dy, this.connection);
                didEvent = true;
            }
            // One SYN_REPORT covers all axis and relative writes in this report. Button changes
            // below are written after it and do not set didEvent.
            if(didEvent) {
                engine.writer.writeSync(SynCode.SYN_REPORT.code, connection);
            }

            // data[6] is the high byte, so A (bit 8) is bit 0 of data[6]. For example
            // data[6]=0x01 and data[7]=0x00 give 0x0100, which is A alone.
            int buttons =  (data[6] & 0xFF) << 8 | data[7] & 0xFF;
            //
            //[0] DPAD UP:        1 / 0
            //[1] DPAD DOWN:      1 / 0
            //[2] DPAD LEFT:      1 / 0
            //[3] DPAD RIGHT:     1 / 0
            //[6] BTN START/Menu: 1 / 0
            //[8] A:              1 / 0
            //[9] X:              1 / 0
            //[10] Y:             1 / 0
            //[11] B:             1 / 0
            //[12] L1:            1 / 0
            //[13] R1:            1 / 0
            //[14] THUMB L:       1 / 0
            //[15] THUMB R:       1 / 0

            this.setKeyState(buttons & 0x1, this.dpadUp);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.dpadDown);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.dpadLeft);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.dpadRight);

            // Moves from bit 3 to bit 6, skipping bits 4 and 5.
            buttons >>>= 3;
            this.setKeyState(buttons & 0x1, this.btnStart);
            // Moves from bit 6 to bit 8, where A is. A, X, Y and B then follow in bits 8 to 11.
            buttons >>>= 2;
            this.setKeyState(buttons & 0x1, this.btnA);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.btnX);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.btnY);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.btnB);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.btnL1);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.btnR1);
            buttons >>>= 1;
            this.setKeyState(buttons & 0x1, this.btnThumbL);
            buttons >>>= 1;
            setKeyState(buttons & 0x1, this.btnThumbR);

            // Only bit 0 of data[8] is used, as the mouse button, so sign extension of the byte
            // has no effect.
            int touch = data[8];
            this.setKeyState(touch & 0x1, this.btnMouse);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }
}
