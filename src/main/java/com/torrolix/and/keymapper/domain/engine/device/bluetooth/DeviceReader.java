/*
 * Contract for a device reader that opens a connection, polls it on its own thread, and reports
 * its running, connection and error state.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth;

import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;

public interface DeviceReader {
    void setPollDelay(long pollDelay);

    boolean start2() throws Exception;

    BluetoothDeviceConnection getConnection();

    boolean isConnected();

    boolean isRunning();

    boolean hasTooManyErrors();

    void requestStop(boolean requested);
}
