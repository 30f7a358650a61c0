/*
 * Client side of the service link. It binds to and starts a given service class, keeps the
 * ServiceApi it gets back, and hands the service a ClientCallback stub so the service can call in.
 * The stub goes out twice: in the start intent's extras and through ____setClientStub____ once
 * connected. Calls from the service land in clientStub, where ____onStop____ unbinds,
 * ____testAlive____ returns nothing, and other actions go to onServiceCall.
 */
package com.dorrodex.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class ServiceClient {
    protected Context context;
    protected Class<?> serviceClass;
    protected Handler handler = new Handler(Looper.getMainLooper());

    public ServiceClient(Context context, Class<?> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    /**
     * Handle on the service. It is null before connection and after a disconnect, a stop request
     * or unbindService, and methods copy it to a local before using it.
     */
    protected ServiceApi remote;

    /**
     * Returns null when not connected, when the call throws a RemoteException, or when the service
     * replies with nothing.
     */
    public Bundle sendCommand(String name, Bundle params) {
        ServiceApi current = remote;
        if (current != null) {
            try {
                return current.call(name, params);
            } catch (RemoteException e) {
                System.out.println("call service fail");
            }
        }
        return null;
    }

    /**
     * Pings the service; only a RemoteException makes it report not alive.
     */
    public boolean isServiceAlive() {
        ServiceApi current = remote;
        if (current != null) {
            try {
                current.call("____testAlive____", null);
                return true;
            } catch (RemoteException e) {
            }
        }
        return false;
    }


    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // remote is set before the stub is sent, so it stays usable even if that call fails.
            // Any failure is swallowed, and onServiceConnected2 still runs.
            try {
                remote = ServiceApi.Stub.asInterface(service);
                Bundle bundle = new Bundle();
                bundle.putParcelable("clientStub", new Messenger(clientStub));
                remote.call("____setClientStub____", bundle);
            } catch (Exception ignored) {
            }
            onServiceConnected2();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service connection is lost; remote is cleared before subclasses are
            // told.
            remote = null;
            onServiceDisconnected2();
        }
    };
    private ClientCallback.Stub clientStub = new ClientCallback.Stub() {
        @Override
        public Bundle call(String action, Bundle params) throws RemoteException {
            // A stop request unbinds here, which lets the service's stopSelf take effect. Clearing
            // remote makes later sendCommand calls return null.
            if (action != null && action.equals("____onStop____")) {
                context.unbindService(connection);
                remote = null;
                return null;
            }
            if (action != null && action.equals("____testAlive____")) {
                return null;
            }
            return onServiceCall(action, params);
        }
    };

    protected abstract Bundle onServiceCall(String action, Bundle params);

    protected abstract void onServiceConnected2();

    protected abstract void onServiceDisconnected2();

    /**
     * Binds with auto-create, then starts the service with the same intent so onStartCommand sees
     * the clientStub extra. On API 26 and later it uses startForegroundService, which requires the
     * service to go foreground soon. Returns true only when both the bind and the start succeed,
     * and the given bundle gains the clientStub entry.
     */
    public boolean bindService(Bundle bundle) {
        if (context != null && serviceClass != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            Intent intent = new Intent(context, serviceClass);
            bundle.putParcelable("clientStub", new Messenger(clientStub));
            intent.putExtras(bundle);
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                ComponentName name;
                if (Build.VERSION.SDK_INT >= 26) {
                    name = context.startForegroundService(intent);
                } else {
                    name = context.startService(intent);
                }
                return name != null;
            }
        }
        return false;
    }

    public void unbindService() {
        if (context != null && serviceClass != null) {
            // Cleared first so no call goes out while the connection is torn down, then the
            // service is unbound and stopped.
            remote = null;
            context.unbindService(connection);
            Intent intent = new Intent(context, serviceClass);
            context.stopService(intent);
        }
    }
}
