package com.torrolix.and.keymapper.domain.engine.net;

import android.content.Context;

public final class NetDiscoveryTask
        implements Runnable
{
    final NetManager manager;

    public NetDiscoveryTask(NetManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        NetManager netManager = manager;
        Context context = manager.context;
        netManager.discoverNetDevices();
    }
}
