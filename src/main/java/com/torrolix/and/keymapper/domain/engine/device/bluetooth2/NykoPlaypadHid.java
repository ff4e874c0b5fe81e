/*
 * Turns a gamepad's Bluetooth HID reports into axis and key events, which it writes through the
 * engine's writer. The constructor registers six axes and fifteen key bindings on the connection.
 * It also fills a 256-entry table that maps key-code bytes to press, release or trigger actions.
 * handleFrame branches on the report type: type 1 carries mode and select bits, d-pad codes and a
 * list of key codes looked up in the table; type 3 carries the hat, sticks, triggers and a 16-bit
 * button word; type 40 is only logged. Axis values and lastHat persist between reports, so events
 * are written only when something changes.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisPair;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.SynCode;

import java.util.HashMap;
import java.util.Locale;

public class NykoPlaypadHid extends BluetoothStreamDevice {
    private static final KeyCode[] buttonCodes = {KeyCode.BTN_A, KeyCode.BTN_B, null, KeyCode.BTN_X, KeyCode.BTN_Y, null, KeyCode.BTN_L1, KeyCode.BTN_R1, null, null, null, KeyCode.BTN_START, null, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, null};
    /**
     * Returned by getDeviceName.
     */
    public static String          deviceName   = "Nyko Playpad (Pro) HID";
    /**
     * Keyed by the report type byte and handed to the base class. The type-3 handler reads
     * data[0] through data[8], nine bytes, and type 3 maps to 9 here.
     */
    static HashMap<Byte, Integer> scanCodeMap  = new HashMap<>();
    /**
     * Indexed by an unsigned key-code byte (0 to 255). A null entry is ignored. A PadBinding entry
     * sets a key to its stored state, and an ActionBinding entry jumps an axis to its stored
     * value.
     */
    private final  Binding[]      buttonEvents;
    private        Axis           brakeAxis;
    private        KeyBinding     btnA;
    private        KeyBinding     btnB;
    private        KeyBinding     btnMode;
    private        KeyBinding     btnR1;
    private        KeyBinding     btnSelect;
    private        KeyBinding     btnStart;
    private        KeyBinding     btnThumbL;
    private        KeyBinding     btnThumbR;
    private        KeyBinding     btnX;
    private        KeyBinding     btnY;
    private        KeyBinding     btnL1;
    private        Axis           gasAxis;
    private        KeyBinding     dpadDown;
    private        KeyBinding     dpadLeft;
    private        KeyBinding     dpadRight;
    private        KeyBinding     dpadUp;
    /**
     * Last hat nibble seen in a type 3 report; the d-pad keys are recomputed only when the nibble
     * differs from this.
     */
    private        int            lastHat;
    private        Axis           stickLeftX;
    private        Axis           stickLeftY;
    private        Axis           stickRightX;
    private        Axis           stickRightY;

    /**
     * Registration happens only after super has stored the connection and scanCodeMap. Every
     * binding must exist before buttonEvents refers to it, so the table is filled last.
     */
    public NykoPlaypadHid(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception {
        super(connection, manager, scanCodeMap);
        connection.addressPrefix = "bt_nykh:";
        this.usedSecure = true;
        this.closeOnError = false;
        // Stick axes span 0 to 255, the range of an unsigned report byte.
        stickLeftX = BluetoothDeviceConnection.createAxis(connection, AxisCode.X, 0, 255, 16, 127, false);
        stickLeftY = BluetoothDeviceConnection.createAxis(connection, AxisCode.Y, 0, 255, 16, 127, false);
        stickRightX = BluetoothDeviceConnection.createAxis(connection, AxisCode.Z, 0, 255, 16, 127, false);
        stickRightY = BluetoothDeviceConnection.createAxis(connection, AxisCode.RZ, 0, 255, 16, 127, false);
        // Trigger axes also span 0 to 255. Type 3 reports set them from data[5] and data[6]; type
        // 1 key codes can only jump them to 0 or 255.
        brakeAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.BRAKE, 0, 255, 12, 0, false);
        gasAxis = BluetoothDeviceConnection.createAxis(connection, AxisCode.GAS, 0, 255, 12, 0, false);
        // Each stick's X and Y axes are grouped as one pair on the connection identity.
        connection.getIdentity().getAxisPairs().add(new AxisPair(stickLeftX, stickLeftY));
        connection.getIdentity().getAxisPairs().add(new AxisPair(stickRightX, stickRightY));
        dpadUp = connection.addBinding(KeyCode.DPAD_UP);
        dpadDown = connection.addBinding(KeyCode.DPAD_DOWN);
        dpadLeft = connection.addBinding(KeyCode.DPAD_LEFT);
        dpadRight = connection.addBinding(KeyCode.DPAD_RIGHT);
        btnA = connection.addBinding(KeyCode.BTN_A);
        btnB = connection.addBinding(KeyCode.BTN_B);
        btnX = connection.addBinding(KeyCode.BTN_X);
        btnY = connection.addBinding(KeyCode.BTN_Y);
        btnSelect = connection.addBinding(KeyCode.BTN_SELECT);
        btnMode = connection.addBinding(KeyCode.BTN_MODE);
        btnStart = connection.addBinding(KeyCode.BTN_START);
        btnL1 = connection.addBinding(KeyCode.BTN_L1);
        btnR1 = connection.addBinding(KeyCode.BTN_R1);
        btnThumbL = connection.addBinding(KeyCode.BTN_THUMBL);
        btnThumbR = connection.addBinding(KeyCode.BTN_THUMBR);
        // Sized 256 so that any byte masked with 255 is a valid index. Each key has a press code
        // (state 1) and a release code (state 0); for example 26 presses dpadUp and 8 releases it.
        buttonEvents = new Binding[256];
        buttonEvents[26] = new PadBinding(dpadUp, 1);
        buttonEvents[8] = new PadBinding(dpadUp, 0);
        buttonEvents[27] = new PadBinding(dpadDown, 1);
        buttonEvents[29] = new PadBinding(dpadDown, 0);
        buttonEvents[4] = new PadBinding(dpadLeft, 1);
        buttonEvents[20] = new PadBinding(dpadLeft, 0);
        buttonEvents[7] = new PadBinding(dpadRight, 1);
        buttonEvents[6] = new PadBinding(dpadRight, 0);
        buttonEvents[15] = new PadBinding(btnA, 1);
        buttonEvents[25] = new PadBinding(btnA, 0);
        buttonEvents[24] = new PadBinding(btnB, 1);
        buttonEvents[9] = new PadBinding(btnB, 0);
        buttonEvents[28] = new PadBinding(btnY, 1);
        buttonEvents[23] = new PadBinding(btnY, 0);
        buttonEvents[14] = new PadBinding(btnX, 1);
        buttonEvents[19] = new PadBinding(btnX, 0);
        buttonEvents[12] = new PadBinding(btnR1, 1);
        buttonEvents[16] = new PadBinding(btnR1, 0);
        buttonEvents[18] = new PadBinding(btnL1, 1);
        buttonEvents[10] = new PadBinding(btnL1, 0);
        // Codes 11 and 21 set gas to 255 and 0, and codes 13 and 17 do the same for brake.
        buttonEvents[11] = new ActionBinding(gasAxis, 255);
        buttonEvents[21] = new ActionBinding(gasAxis, 0);
        buttonEvents[13] = new ActionBinding(brakeAxis, 255);
        buttonEvents[17] = new ActionBinding(brakeAxis, 0);
    }

    /**
     * Matching only happens during auto-detection. A null device or a null name never matches. The
     * name is upper-cased with Locale.US so the match does not depend on the device locale, and it
     * matches if it contains PLAYPAD or NYKO.
     */
    public static boolean matchesDevice(BluetoothDevice device, boolean isAutoDetect) {
        if(device == null) {
            return false;
        } else if(!isAutoDetect) {
            return false;
        } else if(device.getName() == null) {
            return false;
        }
        String upper = device.getName().toUpperCase(Locale.US);
        return upper.contains("PLAYPAD") || upper.contains("NYKO");
    }

    @Override
    public final void onSocketOpened(byte[] deviceData, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
    }

    /**
     * The return value is didEvent. A type 2 report has no branch here and returns false, even
     * though scanCodeMap gives it a length.
     */
    @Override
    protected final boolean handleFrame(byte deviceData, byte type, byte[] data, int read) throws Exception {
        BluetoothDeviceConnection device = this.connection;
        boolean didEvent = false;
        int keyData;
        Binding binding;
        Axis axis;
        // The result of each setKeyState call is used as "an event was produced".
        if(type == 1) {
            // Mode and select are the low two bits of the high nibble of data[1] (bits 4 and 5).
            keyData = (data[1] & 255) >>> 4;
            if(this.setKeyState(keyData & 1, this.btnMode)) {
                didEvent = true;
            }
            if(this.setKeyState(keyData >>> 1 & 1, this.btnSelect)) {
                didEvent = true;
            }
            // The deviceData and type parameters are reused from here on to hold data[2] and
            // data[3]. The d-pad value may arrive in either slot: 82 up, 81 down, 80 left, 79
            // right.
            deviceData = data[2];
            type = data[3];
            // Down is checked only when the up call returns false, and right only when the left
            // call returns false. If up changes in a report, down's state is not updated in that
            // same report.
            if(this.setKeyState(deviceData != 82 && type != 82 ? 0 : 1, this.dpadUp)) {
                didEvent = true;
            } else if(this.setKeyState(deviceData != 81 && type != 81 ? 0 : 1, this.dpadDown)) {
                didEvent = true;
            }
            if(this.setKeyState(deviceData != 80 && type != 80 ? 0 : 1, this.dpadLeft)) {
                didEvent = true;
            } else if(this.setKeyState(deviceData != 79 && type != 79 ? 0 : 1, this.dpadRight)) {
                didEvent = true;
            }
            // The key-code scan runs on every type 1 report. It starts at index 2 and stops at the
            // first zero byte or at the read count.
            {
                for(int scanCode = 2; scanCode < read && data[scanCode] != 0; ++scanCode) {
                    binding = this.buttonEvents[data[scanCode] & 255];
                    if(binding != null) {
                        if(binding instanceof PadBinding) {
                            // Key-table hits do not set didEvent, so a type 1 report whose only
                            // changes come from this loop returns false.
                            this.setKeyState(binding.code, ((PadBinding)binding).button);
                        } else {
                            axis = ((ActionBinding)binding).action;
                            keyData = binding.code;
                            // An axis is written only when its value differs, and each such write
                            // gets its own SYN_REPORT.
                            if(axis.value != keyData) {
                                axis.value = keyData;
                                this.engine.writer.writeEvent(axis.code, keyData, device);
                                this.engine.writer.writeSync(SynCode.SYN_REPORT.code, device);
                            }
                        }
                    }
                }
            }
        } else if(type == 3) {
            // data[1] to data[4] feed left X, left Y, right X and right Y in that order. data[5]
            // drives gas and data[6] drives brake.
            keyData = data[1] & 255;
            int devicePacketType = data[2] & 255;
            int keyData1 = data[3] & 255;
            int dpad2 = data[4] & 255;
            int leftTrigger = data[5] & 255;
            int rightTrigger = data[6] & 255;

            // The low nibble of data[0] is the hat position. codeMap turns it into a direction
            // mask: 1 right, 2 left, 4 down, 8 up. lastHat starts at 0, so a first hat value of 0
            // triggers no update.
            int hat = data[0] & 15;
            if(hat != this.lastHat) {
                // Masking with 15 keeps the index between 0 and 15.
                int packetType = InputLogger.codeMap[hat];
                this.setKeyState(packetType & 1, this.dpadRight);
                this.setKeyState(packetType & 2, this.dpadLeft);
                this.setKeyState(packetType & 4, this.dpadDown);
                this.setKeyState(packetType & 8, this.dpadUp);
                this.lastHat = hat;
                didEvent = true;
            }
            // Each stick and trigger axis is written only on change, and its value is kept for the
            // next comparison. One SYN_REPORT below covers them all.
            if(this.stickLeftX.value != keyData) {
                didEvent = true;
                this.stickLeftX.value = keyData;
                this.engine.writer.writeEvent(this.stickLeftX.code, keyData, device);
            }
            if(this.stickLeftY.value != devicePacketType) {
                didEvent = true;
                this.stickLeftY.value = devicePacketType;
                this.engine.writer.writeEvent(this.stickLeftY.code, devicePacketType, device);
            }
            if(this.stickRightX.value != keyData1) {
                didEvent = true;
                this.stickRightX.value = keyData1;
                this.engine.writer.writeEvent(this.stickRightX.code, keyData1, device);
            }
            if(this.stickRightY.value != dpad2) {
                didEvent = true;
                this.stickRightY.value = dpad2;
                this.engine.writer.writeEvent(this.stickRightY.code, dpad2, device);
            }
            if(this.brakeAxis.value != rightTrigger) {
                didEvent = true;
                this.brakeAxis.value = rightTrigger;
                this.engine.writer.writeEvent(this.brakeAxis.code, rightTrigger, device);
            }
            if(this.gasAxis.value != leftTrigger) {
                didEvent = true;
                this.gasAxis.value = leftTrigger;
                this.engine.writer.writeEvent(this.gasAxis.code, leftTrigger, device);
            }
            // This sync is written before the button bits are read. A report with only button
            // changes still sets didEvent but writes no SYN_REPORT here.
            if(didEvent) {
                this.engine.writer.writeSync(SynCode.SYN_REPORT.code, device);
            }
            // Button bits: [0] A, [1] B, [3] X, [4] Y, [6] L1, [7] R1, [11] START, [13] THUMB L, [14] THUMB R
            int value = (data[8] & 0xFF) << 8 | data[7] & 0xFF;
            // Example: data[7]=0x01 and data[8]=0x08 give 0x0801, which means A and START are
            // pressed.
            if(this.setKeyState(value & 1, this.btnA)) {
                didEvent = true;
            }
            value >>>= 1;
            if(this.setKeyState(value & 1, this.btnB)) {
                didEvent = true;
            }
            // Shifting by 2 moves from bit 1 to bit 3, skipping bit 2.
            value >>>= 2;
            if(this.setKeyState(value & 1, this.btnX)) {
                didEvent = true;
            }
            value >>>= 1;
            if(this.setKeyState(value & 1, this.btnY)) {
                didEvent = true;
            }
            // Moves from bit 4 to bit 6, skipping bit 5.
            value >>>= 2;
            if(this.setKeyState(value & 1, this.btnL1)) {
                didEvent = true;
            }
            value >>>= 1;
            if(this.setKeyState(value & 1, this.btnR1)) {
                didEvent = true;
            }
            // Moves from bit 7 to bit 11, skipping bits 8 to 10.
            value >>>= 4;
            if(this.setKeyState(value & 1, this.btnStart)) {
                didEvent = true;
            }
            // Moves from bit 11 to bit 13, skipping bit 12.
            value >>>= 2;
            if(this.setKeyState(value & 1, this.btnThumbL)) {
                didEvent = true;
            }
            value >>>= 1;
            if(this.setKeyState(value & 1, this.btnThumbR)) {
                didEvent = true;
            }
        } else if(type == 40) {
            // Type 40 is only logged: it produces no events and returns false.
            InputLogger.logInputData(data, this.connection, 8);
        }
        return didEvent;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    static {
        // Types 1 and 2 map to 8 and types 3 and 40 map to 9. These values are handed to the base
        // class through the constructor.
        scanCodeMap.put((byte) 1, 8);
        scanCodeMap.put((byte) 2, 8);
        scanCodeMap.put((byte) 3, 9);
        scanCodeMap.put((byte) 40, 9);
    }
}
