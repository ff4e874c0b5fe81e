/*
 * Binds to a local service on construction and tracks the connection in an integer state: 0 new, 1
 * bind requested, 2 unbound, 4 disconnected, 5 unbind without an active binding. Callbacks act
 * only in state 1, so a connection that arrives after unbind or disconnect is ignored.
 */
package com.torrolix.and.keymapper.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torrolix.and.keymapper.support.DeviceInfo;

import java.util.concurrent.atomic.AtomicInteger;

public class BoundServiceConnection<T> implements ServiceConnection {
    private Class<T> serviceClass;
    private AtomicInteger state = new AtomicInteger(0);

    public T service;

    private BoundServiceConnection(Class<T> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public BoundServiceConnection(Class<T> serviceClass, Context context) {
        this(serviceClass);

        if (state.compareAndSet(0, 1)) {
            context.bindService(new Intent(context, this.serviceClass), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName className, IBinder service) {
        if (state.compareAndSet(1, 1)) {
            // The service's binder must implement LocalBinder, or this cast throws.
            LocalBinder<T> binder = (LocalBinder) service;
            this.service = binder.getService();

            try {
                // An IllegalStateException from the subclass hook is dropped; other exceptions are
                // rethrown only on debuggable builds.
                onServiceBound(this.service);
            } catch (IllegalStateException ex) {
                //NOP
            } catch (Exception e) {
                if (DeviceInfo.isDebuggable()) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public void onServiceBound(T service) {
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        state.set(4);
    }

    public final synchronized void unbind(Context context) {
        // unbindService is called at most once and only from state 1; the state becomes 2 even
        // when context is null.
        if (state.compareAndSet(1, 2)) {
            if (context != null) {
                context.unbindService(this);
            }
        } else {
            state.set(5);
        }
    }
}
