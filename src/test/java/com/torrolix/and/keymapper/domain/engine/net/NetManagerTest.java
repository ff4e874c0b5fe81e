package com.torrolix.and.keymapper.domain.engine.net;

import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.findDevice;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.getWritten;
import static com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate.unplugAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.Process;
import android.view.InputDevice;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.engine.action.KeyPressAction;
import com.torrolix.and.keymapper.domain.engine.bluetooth.KeySetup;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.NetInputDevice;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.util.WindowContainingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Network input on loopback through the running service: its NetManager serves port 9663 and
 * replays the clients' input on the virtual output devices; its discovery, pointed at
 * 127.0.0.1, finds the server there and makes it an output device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NetManagerTest {
    final Context app = RuntimeEnvironment.getApplication();
    KeyMapperService service;
    NetManager net;

    @Before
    public void startServer() throws Exception {
        unplugAll();
        int id = 100;
        for (String name : new String[]{"torrolix_mt", "torrolix_kb", "torrolix_ms", "torrolix_js0", "torrolix_js1", "torrolix_js2", "torrolix_js3"}) {
            // Android lists the kernel's uinput devices as input devices.
            shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(id++).setName(name).build());
        }
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        AppSettings.setBoolean("setup_net_server_enable", true);
        WindowContainingService.instanceCount = 0;
        // the launcher's start shows the window; the screen turning on starts the server
        service = Robolectric.buildService(KeyMapperService.class, new Intent("TOGGLE")).create().startCommand(0, 1).get();
        net = service.engine.usbListener;
        await(() -> service.mapper.touchDevice != null && service.mapper.virtualMouseDevice != null);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> net.isServerRunning() && net.server.joystickDevice != null);
        assertTrue("server with its output devices", net.isServerRunning() && net.server.joystickDevice != null);
    }

    @After
    public void stopServer() throws Exception {
        net.disconnectAll();
        net.stopServer();
        await(() -> net.server.state.get() == TcpServer.State.STOPPED);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What the virtual device recorded, as type:code:value in hex codes. */
    static String written(String name) {
        StringBuilder text = new StringBuilder();
        for (int[] event : getWritten(findDevice(name))) {
            text.append(event[0]).append(':').append(Integer.toHexString(event[1])).append(':').append(event[2]).append(' ');
        }
        return text.toString();
    }

    static void assertWritten(String name, String events) throws Exception {
        await(() -> written(name).contains(events));
        assertTrue(name + ": " + written(name), written(name).contains(events));
    }

    @Test
    public void aClientsButtonTouchAndMouseReachTheServersOutputDevices() throws Exception {
        // the client's screen is half the server's (800x480)
        RuntimeEnvironment.setQualifiers("w400dp-h240dp-land-mdpi");
        UiUtil.resetCache();
        NetInputDevice client = new NetInputDevice(new InetSocketAddress("127.0.0.1", 9663), "127.0.0.1", net);
        KeySetup.setupKeys(client, null, false);
        client.startClient(app, true);
        try {
            await(() -> client.client.scaleX != 1d);
            assertEquals(2d, client.client.scaleX, 0);

            client.fireKeyChar(KeyCode.BTN_A.code, 1, 'J');
            int touch = client.getKeyState(100, 50, 0);
            client.fireEvent(110, 60, touch);
            client.setSlot(touch);
            client.setAxisState(5, -3);
        } finally {
            client.stopClient();
        }
        assertWritten("torrolix_js0", "1:130:1");
        // down, move and up of the client's touch (its id 10000) on the server's virtual screen
        await(() -> written("torrolix_mt").contains("3:39:-1"));
        assertTrue(written("torrolix_mt"), written("torrolix_mt").matches("3:2f:0 3:39:10000 3:35:\\d+ 3:36:\\d+ 1:14a:1 0:0:0 3:2f:0 3:35:\\d+ 3:36:\\d+ 0:0:0 3:2f:0 3:39:-1 1:14a:0 0:0:0 "));
        assertWritten("torrolix_ms", "2:0:5 2:1:-3");
    }

    @Test
    public void discoveryFindsTheServerOn127001AndAnActionWritesToIt() throws Exception {
        AppSettings.setBoolean("setup_net_device_enable", true);
        AppSettings.setString("setup_net_scan_host", "127.0.0.1");
        AppSettings.setInt("setup_net_port_scan_timeout", 1000);
        service.mapper.onModifiers(false, false, true, false, false, false, false);
        await(() -> !net.discovering && !net.servers.isEmpty() && net.servers.get(0).client.isRunning());
        NetInputDevice server = net.servers.get(0);
        assertEquals("127.0.0.1:9663_0.", server.getName());
        assertTrue(service.engine.getAllDevices().contains(server));

        KeyBinding button = new KeyBinding(KeyCode.BTN_A);
        button.value = 1;
        new KeyPressAction(KeyCode.BTN_B.code, server, button, 'J').update();
        assertWritten("torrolix_js0", "1:131:1");
    }

    @Test
    public void aClientClosingMidFrameLiftsItsTouchAndTheServerGoesOn() throws Exception {
        try (Socket peer = new Socket("127.0.0.1", 9663)) {
            peer.setSoTimeout(5000);
            OutputStream out = peer.getOutputStream();
            // type 0 connect, type 6 touch down (id 7 at 100,50), then half a frame
            out.write(new byte[]{5, 0, 0, 0, 0, 1, 13, 6, 0, 0, 0, 7, 0, 0, 0, 100, 0, 0, 0, 50, 13, 7, 0, 0});
            out.flush();
            assertEquals(10, peer.getInputStream().read(new byte[10]));
            assertWritten("torrolix_mt", "3:39:7");
        }
        assertWritten("torrolix_mt", "3:39:-1");
        assertTrue(net.isServerRunning());
    }
}
