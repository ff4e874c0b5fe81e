package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.torrolix.and.keymapper.InputSystem;
import com.torrolix.and.keymapper.domain.engine.device.EngineEvents;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.DeviceReader;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSppTest {
    private final EngineEvents events = new EngineEvents();

    @After
    public void tearDown() {
        InputSystem.writer.delegate = null;
    }

    /** A device of that address and name, whose events the manager and the writer pass to events. */
    private BluetoothDevice device(String address, String name, BluetoothDeviceManager manager) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        manager.callback = events;
        InputSystem.writer.delegate = events;
        return device;
    }

    /** Pairs an iPega 9017 in SPP mode, connects it and returns its reader once the socket is open. */
    private BluetoothConnection connectPad(BluetoothDeviceManager manager) throws Exception {
        BluetoothDevice pad = device("00:11:22:33:44:55", "iPega Gamepad Controller", manager);
        shadowOf(pad).setBluetoothClass(new BluetoothClass(0x1F00));

        assertTrue(manager.connectDevice(pad));
        manager.refreshDevices();
        assertEquals("change +1 -0", events.next());
        DeviceReader reader = manager.connectedDevices.iterator().next();
        for (int i = 0; i < 100 && !reader.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(reader instanceof Ipega9017SppDevice);
        return (BluetoothConnection) reader;
    }

    @Test
    public void bytesOnTheSocketBecomeButtonAndAxisEvents() throws Exception {
        BluetoothConnection reader = connectPad(new BluetoothDeviceManager());
        OutputStream pad = shadowOf(reader.socket).getInputStreamFeeder();
        // 'A' presses button A; 0xFF, 17, value sets the left stick X.
        pad.write(new byte[]{(byte) 0x80, 'A', (byte) 0xFF, 17, (byte) 200});
        pad.flush();

        assertEquals("key " + KeyCode.BTN_A.code + " 1", events.next());
        assertEquals("abs " + AxisCode.X.code + " 200", events.next());
        assertEquals("syn", events.next());
        reader.requestStop(true);
    }

    @Test
    public void aBluetoothKeyboardPressesHomeAndAMediaKeyWhenTheyAreSet() throws Exception {
        BluetoothDeviceManager manager = new BluetoothDeviceManager();
        BluetoothDevice device = device("00:11:22:33:44:66", "Keyboard", manager);
        BluetoothKeyboard keyboard = new BluetoothKeyboard(new BluetoothDeviceConnection(device, 0), manager);
        // Report 2 with only bit 16 set, volume up.
        keyboard.findFrameEnd(new byte[]{(byte) 0xA1, 2, 0x01, 0, 0}, 5);

        assertEquals("key " + KeyCode.VOLUME_UP.code + " 1", events.next());
        // Report 1 with usage 0x4A, Home, in the first key slot.
        keyboard.findFrameEnd(new byte[]{(byte) 0xA1, 1, 0, 0, 0x4A, 0, 0, 0, 0, 0}, 10);
        assertEquals("key " + KeyCode.MOVE_HOME.code + " 1", events.next());
    }

    @Test
    public void twoZeemoteFramesInOneReadAreBothDecoded() throws Exception {
        BluetoothDeviceManager manager = new BluetoothDeviceManager();
        BluetoothDevice device = device("00:11:22:33:44:77", "Zeemote JS1", manager);
        ZeemoteDriver pad = new ZeemoteDriver(new BluetoothDeviceConnection(device, 0), manager);
        // A key frame holding A (id 3), then one holding B (id 2) alone.
        pad.findFrameEnd(new byte[]{3, (byte) 0xA1, 0x07, 3, 3, (byte) 0xA1, 0x07, 2}, 8);

        assertEquals("key " + KeyCode.BTN_A.code + " 1", events.next());
        assertEquals("key " + KeyCode.BTN_B.code + " 1", events.next());
        assertEquals("key " + KeyCode.BTN_A.code + " 0", events.next());
    }

    @Test
    public void aPhonejoyStickPushedLeftGivesANegativeX() throws Exception {
        BluetoothDeviceManager manager = new BluetoothDeviceManager();
        BluetoothDevice device = device("00:11:22:33:44:88", "Phonejoy", manager);
        PhonejoyDevice pad = new PhonejoyDevice(new BluetoothDeviceConnection(device, 0), manager);
        // Its sticks span -127..127: 0xFF, 17, -100 is the left stick's X pushed left.
        pad.findFrameEnd(new byte[]{(byte) 0xFF, 17, -100}, 3);

        assertEquals("abs " + AxisCode.X.code + " -100", events.next());
    }

    @Test
    public void aDroppedSocketDisconnectsThePad() throws Exception {
        final BluetoothConnection reader = connectPad(new BluetoothDeviceManager());
        reader.setPollDelay(0);
        // The pad's side goes away without closing the link.
        Thread peer = new Thread(() -> {
            try {
                shadowOf(reader.socket).getInputStreamFeeder().write(0);
            } catch (Exception ignored) {
            }
        });
        peer.start();
        peer.join();

        assertEquals("change +0 -1", events.next());
    }
}
