/*
 * Opens a USB gamepad interface and streams its reports to a driver on a background thread.
 * connect finds an input endpoint, opens the device, claims the interface and runs the onConnected
 * hook. It then starts a loop that reads packets into a reused buffer, passes non-empty reads to
 * processBuffer and sleeps readIntervalMs between reads. The loop ends on disconnect or on an
 * escaping exception, after which cleanup releases the connection and removes the device from the
 * host. setButton turns decoded bits into key events for the host's listener.
 */
package com.torrolix.and.keymapper.domain.engine.device.usb.driver;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbConnection;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceException;
import com.torrolix.and.keymapper.domain.engine.device.usb.UsbDeviceMonitor;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(12)
public abstract class UsbInputDevice implements UsbConnection {
    protected static String TAG = UsbInputDevice.class.getSimpleName();
    protected UsbGamepad gamepad;
    // Other names the drivers use for gamepad.
    protected UsbGamepad baseDevice;
    protected UsbGamepad deviceState;
    /**
     * Counts running reader threads across all instances; it is changed only under the class lock.
     */
    public static int activeThreads;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    /**
     * Volatile because disconnect writes it from another thread while the reader loop polls it.
     */
    private volatile boolean stopRequested;
    private String serial;
    private int timeoutCount = 0;
    /**
     * Each failed bulkTransfer counts once and waits up to 1000 ms, so with a limit of 1000 the
     * thread gives up on the 1001st failure in a row.
     */
    int maxTimeouts = 1000;
    protected UsbDeviceMonitor host;
    private long readIntervalMs = EngineController.bDelay;
    /**
     * Set at the start of connect and cleared on each failure path and at the end of the reader
     * thread, so at most one connection per instance is active.
     */
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    /**
     * claimRequired is the force flag passed to claimInterface; a failed claim aborts connect only
     * if both flags are true.
     */
    boolean claimRequired = true;
    boolean claimFatal = true;

    public UsbInputDevice(UsbDevice usbDevice, UsbInterface usbInterface, int paket, UsbDeviceMonitor host) {
        this.host = host;
        gamepad = new UsbGamepad(usbDevice, usbInterface, paket);
        baseDevice = deviceState = gamepad;
    }

    @Override
    public final void disconnect() {
        // Only sets the flag. The thread stops at its next loop check, after the current transfer
        // and sleep finish, and does the cleanup itself.
        stopRequested = true;
    }

    // prefers an interrupt endpoint in the given direction, falls back to a bulk IN endpoint
    static UsbEndpoint findEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint point = usbInterface.getEndpoint(i);
            if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && point.getDirection() == direction) {
                return point;
            }
        }
        // This fallback always looks for an IN endpoint, whatever direction was requested.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint point = usbInterface.getEndpoint(i);
            if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && point.getDirection() == UsbConstants.USB_DIR_IN) {
                return point;
            }
        }
        return null;
    }

    public abstract void processBuffer(ByteBuffer byteBuffer);

    @Override
    public final UsbGamepad getProfile() {
        return gamepad;
    }


    public int getPacketSize(UsbEndpoint endPoint) {
        return endPoint.getMaxPacketSize();
    }

    @Override
    public final UsbDevice getDevice() {
        return gamepad.usbDevice;
    }

    @Override
    public final UsbInterface getUsbInterface() {
        return gamepad.usbInterface;
    }


    @Override
    public final boolean isOpen() {
        return running.get();
    }

    public static void idle() {
    }

    @Override
    public final void connect() throws UsbDeviceException {
        // A second call while already running returns at once without error.
        if (!running.compareAndSet(false, true)) {
            new StringBuilder("c o0  ").append(this);
            return;
        }

        new StringBuilder("c o1 ").append(gamepad);

        UsbInterface usbInterface = gamepad.usbInterface;
        if (!findInEndpoint(usbInterface)) {
            running.set(false);
            throw new UsbDeviceException("c ne" + this);
        }

        new StringBuilder("c o2 ").append(gamepad);
        connection = host.usbManager.openDevice(gamepad.usbDevice);
        if (connection == null) {
            running.set(false);
            throw new UsbDeviceException("c of " + gamepad);
        }

        new StringBuilder("c o3 ").append(gamepad);
        if (!connection.claimInterface(usbInterface, claimRequired)) {
            // Equivalent to claimRequired && claimFatal; otherwise the failed claim is ignored and
            // reading proceeds.
            if (!(!claimRequired || !claimFatal)) {

                new StringBuilder("process connection failed ").append(gamepad);
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    new StringBuilder("releasing not claimed interface ").append(gamepad).append(" ").append(e.getMessage());
                }
                running.set(false);
                throw new UsbDeviceException("c c f" + this);

            } else {
                new StringBuilder("claimed interface failed but continue ").append(gamepad);
            }
        }

        new StringBuilder("c o4 ").append(gamepad);
        serial = connection.getSerial();

        new StringBuilder("c o5 ").append(serial);
        // The hook runs on the calling thread before any read, so drivers can prepare the
        // connection first.
        onConnected(connection);

        // Cleared here so that an earlier disconnect does not end the new loop at once.
        stopRequested = false;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                synchronized (UsbInputDevice.class) {
                    activeThreads++;
                }
                new StringBuilder("c o99 ").append(serial);
                try {
                    // Allocated once and reused. processBuffer always sees the full array, so
                    // bytes past a short read keep data from an earlier packet.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(getPacketSize(inEndpoint));

                    while (!stopRequested) {
                        idle();
                        // result is the byte count and is negative on failure or timeout; a
                        // zero-length read is neither processed nor counted.
                        int result = connection.bulkTransfer(inEndpoint, byteBuffer.array(), byteBuffer.capacity(), 1000);

                        if (result > 0) {
                            processBuffer(byteBuffer);
                            timeoutCount = 0;
                        } else if (result < 0) {
                            timeoutCount++;

                            if (timeoutCount > maxTimeouts) {
                                // this limit value means timeouts never disconnect
                                if (Integer.MAX_VALUE - 1000 == maxTimeouts) {
                                    // Restarting from Integer.MIN_VALUE puts the count about four
                                    // billion failures below the limit again.
                                    timeoutCount = Integer.MIN_VALUE;
                                } else {
                                    throw new UsbDeviceException("Data transmission timeout. Disconnecting " + gamepad);
                                }
                            }
                        }

                        try {
                            // Runs after every read, successful or not. An interrupt is ignored,
                            // so only stopRequested ends the loop.
                            Thread.sleep(readIntervalMs);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Exception e) {

                    // Any exception, including the timeout one above, ends the loop and is shown
                    // to the user as a toast.
                    Toasts.showToastMessage("TKM USB/OTG " + e.getMessage());

                    new StringBuilder("processing failure ").append(e.getMessage());
                } finally {
                    synchronized (UsbInputDevice.class) {
                        activeThreads--;
                    }
                    // running is cleared last, so a new connect cannot start until the connection
                    // is released and the host has dropped the device.
                    closeConnection();
                    host.removeDevice(gamepad.usbDevice, gamepad.usbInterface);
                    running.set(false);
                }
            }
        }).start();
    }

    // Each driver overrides one name of each pair; the other forwards to it.
    public int getRangeMax() { return getMaxValue(); }

    public int getRangeMin() { return getMinValue(); }

    public int getMaxValue() { return getRangeMax(); }

    public int getMinValue() { return getRangeMin(); }

    public void onConnected(UsbDeviceConnection connection) {
        initConnection(connection);
    }

    public void initConnection(UsbDeviceConnection connection) {
    }

    /**
     * Nulling the field makes repeat calls do nothing, such as the one from finalize after the
     * thread's own cleanup. Errors while closing are swallowed.
     */
    private void closeConnection() {
        try {
            if (null != connection) {
                if (null != gamepad.usbInterface) {
                    new StringBuilder("r r  ").append(gamepad);
                    connection.releaseInterface(gamepad.usbInterface);
                }
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        closeConnection();
    }

    public final void setButton(int newValue, KeyBinding binding) {
        // Events fire only on change, and newValue is passed through as is, so callers decide
        // whether pressed means 1 or another non-zero value.
        if (newValue != binding.value) {
            binding.value = newValue;
            host.deviceListener.onKeyDown(binding.code, newValue, gamepad);
        }
    }

    @Override
    public void setTimeout(long bDelay) {
        readIntervalMs = bDelay;
    }

    public boolean findInEndpoint(UsbInterface usbInterface) throws UsbDeviceException {
        inEndpoint = findEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
        return inEndpoint != null;
    }

    public static int getByteInt(byte[] buffer, int o) {
        // Reads the byte after o as unsigned, so 0xF0 gives 240.
        return (buffer[o + 1] & 0xFF);
    }

    public static byte getByteByte0(byte[] buffer, int o) {
        // Masking and then casting back yields the same signed byte, so 0xF0 stays -16.
        return (byte) (buffer[o] & 0xFF);
    }

    public static byte getByteByte1(byte[] buffer, int o) {
        return (byte) (buffer[o + 1] & 0xFF);
    }

    // Other names the drivers use for the three readers above.
    public static int readUnsignedAt1(byte[] buffer, int o) { return getByteInt(buffer, o); }

    public static byte readByteAt0(byte[] buffer, int o) { return getByteByte0(buffer, o); }

    public static byte readByteAt1(byte[] buffer, int o) { return getByteByte1(buffer, o); }

}
