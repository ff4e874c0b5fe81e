/*
 * Logs HID-style reports as text for inspection without mapping any input. Each chunk is written
 * through logInputStringChanges into the lines array, tagged by its first byte, and handleFrame
 * reports that nothing was handled. The codeMap handed to the base class is left empty.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import android.bluetooth.BluetoothSocket;

import com.torrolix.and.keymapper.domain.engine.device.InputLogger;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;

import java.util.HashMap;

public class DebugHidDevice extends BluetoothStreamDevice {
    protected static final String TAG = DebugHidDevice.class.getSimpleName();

    public static String deviceName = "Debug HID";

    static HashMap<Byte, Integer> codeMap = new HashMap<Byte, Integer>();

    private String[] lines;

    public DebugHidDevice(BluetoothDeviceConnection connection, BluetoothDeviceManager manager) throws Exception {
        super(connection, manager, codeMap);

        connection.addressPrefix = "bt_debughid:";
        // Sized from the inherited bufferSize(), which must already be usable once the base
        // constructor returns.
        lines = new String[bufferSize()];
        closeOnError = false;
    }

    @Override
    public final void onSocketOpened(byte[] buffer, BluetoothSocket socket, BluetoothDeviceConnection connection) throws Exception {
    }

    @Override
    protected final int findFrameEnd(byte[] sbuffer, int buflen) {
        byte type = sbuffer[0];
        // The casts are needed because Java bytes are signed: 0xA1 as an int is 161, while the
        // stored byte reads as -95, so an uncast comparison would never match.
        if (type == (byte) 0xA1) {
            InputLogger.logInputStringChanges(sbuffer, lines, connection, 16, " A ");
        } else if (type == (byte) 0xB1) {
            InputLogger.logInputStringChanges(sbuffer, lines, connection, 16, " C ");
        } else {
            InputLogger.logInputStringChanges(sbuffer, lines, connection, 16, " X ");
        }
        return 0;
    }

    @Override
    protected final boolean handleFrame(byte report, byte responseType, byte sbuffer[], int valid) throws Exception {
        return false;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }
}
