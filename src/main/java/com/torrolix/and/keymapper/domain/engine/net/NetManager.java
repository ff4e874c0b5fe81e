package com.torrolix.and.keymapper.domain.engine.net;

import android.content.Context;
import android.graphics.Point;

import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.engine.bluetooth.AxisSetup;
import com.torrolix.and.keymapper.domain.engine.bluetooth.KeySetup;
import com.torrolix.and.keymapper.domain.engine.bluetooth.RelSetup;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.NetInputDevice;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.CollectionJoiner;
import com.torrolix.and.keymapper.support.NetworkScanner;
import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class NetManager implements EngineManager
{
    public static final String TAG = NetManager.class.getSimpleName();

    public static byte         messageType;
    public EngineListener      deviceRegistry;
    public Context             context;
    public boolean            discovering;
    public ServerListener listener;
    public NetServer      server;
    public final List<NetInputDevice>   servers = new ArrayList<>();

    public NetManager(Context context)
    {
        this.context = context;
    }

    private NetInputDevice findServerByAddress(String searchAddress)
    {
        for (NetInputDevice device : servers)
        {
            if (device.address.getAddress().getHostAddress().equals(searchAddress))
            {
                return device;
            }
        }

        return null;
    }

    public static void init()
    {
    }

    public final void describe(StringBuilder sb)
    {
        sb.append("\n\t Net Manager\n");
        sb.append("----------------------------------------------------\n");

        sb.append("\n\t Server [").append(isServerRunning()).append("]");

        try
        {
            sb.append("\n\t Server address ").append(NetworkScanner.findSiteLocalAddress());
        }
        catch (SocketException ignored)
        {
        }

        if (isServerRunning())
        {
            sb.append("\n\t Server queue ").append(server.session.messageQueue.size());
        }

        synchronized (this)
        {
            for (NetInputDevice deviceNet : servers)
            {
                sb.append("\n\t");
                sb.append(deviceNet).append("\n");
            }
        }

        sb.append("\n");
    }

    final synchronized void discoverNetDevices()
    {
        List<InputSource2> removedDevices = new ArrayList<>(servers);
        List<InputSource2> addedDevices = new ArrayList<>();

        boolean enabled = AppSettings.getBoolean2("setup_net_device_enable", false);

        new StringBuilder("discoverNetDevices START  enabled=").append(enabled).append(" current: ").append(removedDevices);

        if (enabled)
        {
            int timeout = AppSettings.getInt2("setup_net_port_scan_timeout", 5000);

            String addressAddressSiteLocal;

            try
            {
                addressAddressSiteLocal = NetworkScanner.findSiteLocalAddress() != null ? NetworkScanner.findSiteLocalAddress().getHostAddress() : null;
            }
            catch (Exception localSocketException)
            {
                addressAddressSiteLocal = null;
            }

            if (addressAddressSiteLocal != null)
            {
                Set<String> serversServered = new HashSet<>();
                for (NetInputDevice device : servers)
                {
                    serversServered.add(device.address.getAddress().getHostAddress());
                }

                Set<String> addressesToScan = new HashSet<>();

                Set<String> localhostToScan = new HashSet<>();

                if (addressAddressSiteLocal.startsWith("127"))
                {
                    localhostToScan.add(addressAddressSiteLocal);
                }
                else
                {
                    String subNetworkIdentifier = addressAddressSiteLocal.substring(0, addressAddressSiteLocal.lastIndexOf("."));

                    for (int i = 0; i <= 254; i++)
                    {
                        String address = subNetworkIdentifier + "." + i;

                        if (serversServered.contains(address))
                        {
                            addressesToScan.add(address);
                        }
                        else
                        {
                            localhostToScan.add(address);
                        }
                    }

                    String serversFoundHistory = AppSettings.getString2("setup_net_servers_found_history", null);
                    if (serversFoundHistory != null)
                    {
                        StringTokenizer result = new StringTokenizer(serversFoundHistory, ",");
                        while (result.hasMoreElements())
                        {
                            String token = result.nextToken().trim();
                            serversServered.add(token);
                            addressesToScan.add(token);
                        }
                    }
                }

                for (Iterator i = NetworkScanner.scanHosts(addressesToScan, timeout).iterator(); i.hasNext(); )
                {
                    String host = (String) i.next();
                    NetInputDevice device = findServerByAddress(host);
                    boolean state = device == null;

                    if (state)
                    {
                        device = new NetInputDevice(new InetSocketAddress(host, 9663), addressAddressSiteLocal, this);

                        KeySetup.setupKeys(device, null, false);

                        KeySetup.setupButtonGroups(device);
                        KeySetup.setupMediaKeys(device);

                        RelSetup.setupRelAxes(device, null, true);
                        AxisSetup.setupAxes(device, null, true);

                        servers.add(device);
                    }

                    device.stopClient();
                    // Connects to the found server; RateLimitedClient caps the sends until the no-limit purchase is owned.
                    device.startClient(context, !AppSettings.isFeatureEnabled("product_tincorekeymapper_nolimit_net"));

                    addedDevices.add(device);
                }

                deviceRegistry.onChangeSet(addedDevices, null, this);

                for (String host : NetworkScanner.scanHosts(localhostToScan, timeout))
                {
                    NetInputDevice device = findServerByAddress(host);
                    if (device == null)
                    {
                        device = new NetInputDevice(new InetSocketAddress(host, 9663), addressAddressSiteLocal, this);

                        KeySetup.setupKeys(device, null, false);

                        KeySetup.setupButtonGroups(device);
                        KeySetup.setupMediaKeys(device);

                        RelSetup.setupRelAxes(device, null, true);
                        AxisSetup.setupAxes(device, null, true);
                        servers.add(device);
                    }

                    device.stopClient();
                    // Connects to the found server; RateLimitedClient caps the sends until the no-limit purchase is owned.
                    device.startClient(context, !AppSettings.isFeatureEnabled("product_tincorekeymapper_nolimit_net"));
                    addedDevices.add(device);
                }

                for (NetInputDevice x : servers)
                {
                    serversServered.add(x.address.getAddress().getHostAddress());
                }

                if (!serversServered.isEmpty())
                {
                    AppSettings.setString("setup_net_servers_found_history", CollectionJoiner.joinWithComma(serversServered));
                }
            }
            else
            {
                Toasts.showToastMessage("TKM NET discovery stopped. No network?");
                discovering = false;
                return;
            }
        }
        else
        {
            for (NetInputDevice device : servers)
            {
                device.stopClient();
            }

            servers.clear();
        }

        for (InputSource2 device : addedDevices)
        {
            removedDevices.remove(device);
        }

        for (InputSource2 removedDevice : removedDevices)
        {
            ((NetInputDevice) removedDevice).stopClient();
            servers.remove(removedDevice);
        }

        Object[] objects = {addedDevices, removedDevices};
        if (enabled)
        {
            Toasts.showToastMessage("TKM NET discovery finish");
        }
        deviceRegistry.onChangeSet(addedDevices, removedDevices, this);

        discovering = false;
        deviceRegistry.removeManager(this);
    }

    public final void startServer()
    {
        if (server == null)
        {
            server = new NetServer(this);
            Point screen = UiUtil.getScreenSize(false, context);
            server.screenWidth = Math.max(screen.x, screen.y);
            server.screenHeight = Math.min(screen.x, screen.y);

        }
        if (!server.isRunning())
        {
            new Thread(server).start();
        }
    }

    public final void stopServer()
    {
        if ((server != null) && (server.isRunning()))
        {
            server.state.compareAndSet(TcpServer.State.RUNNING, TcpServer.State.STOPPING);
        }
    }

    public final boolean isServerRunning()
    {
        return (server != null) && (server.isRunning());
    }

    public static void logServerFailure(Exception e)
    {
        if (e != null)
        {
            Toasts.showToastMessage("TKM NET fail. Is server connected? " + (e != null ? e.getMessage() : ""));
        }
    }

    public static void logConnectFailure(Exception e)
    {
        if (e != null)
        {
            Toasts.showToastMessage("TKM NET fail. Can not connect " + (e != null ? e.getMessage() : ""));
        }
    }

    public final void disconnectAll()
    {
        synchronized (this)
        {
            for (NetInputDevice netDevice : servers)
            {
                try
                {
                    netDevice.stopClient();
                }
                catch (Exception e)
                {
                    logServerFailure(e);
                }
            }
        }
    }

}
