/*
 * Android service that talks to a bound client over binder in both directions. Clients call in
 * through the ServiceApi stub returned by onBind, and the service calls back through a
 * ClientCallback taken from a Messenger stored under the key clientStub. That callback arrives
 * either in the start intent's extras or through the ____setClientStub____ action. Subclasses
 * handle ordinary actions in handleClientCall and start intents in onHandleIntent. Destroying the
 * service kills its whole process.
 */
package com.dorrodex.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

public abstract class BaseService extends Service {
    /**
     * Callback into the current client. It is null until a clientStub arrives and again after
     * onUnbind, so methods copy it to a local before the null check and the call.
     */
    private ClientCallback client = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent that carries a clientStub Messenger replaces the client and calls
        // onClientReady. This happens before the subclass sees the intent in onHandleIntent.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Messenger messenger = bundle.getParcelable("clientStub");
                if (messenger != null) {
                    client = ClientCallback.Stub.asInterface(messenger.getBinder());
                    onClientReady();
                }
            }
        }
        int result = super.onStartCommand(intent, flags, startId);
        onHandleIntent(intent, flags, startId);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRebind(Intent intent) {
        System.out.println("onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        System.out.println("onUnbind");
        // After this, sendToClient returns null and isClientAlive returns false until a new
        // clientStub arrives.
        client = null;
        return super.onUnbind(intent);
    }


    /**
     * Returns the client's reply. It returns null when no client is set, when the call throws any
     * exception, or when the client replies with nothing, and the caller cannot tell these cases
     * apart.
     */
    public Bundle sendToClient(String action, Bundle args) {
        ClientCallback current = client;
        if (current != null) {
            try {
                return current.call(action, args);
            } catch (Exception ignored) {

            }
        }
        System.out.println("call client fail");
        return null;
    }

    /**
     * The client unbinds when it gets ____onStop____, and that binder call is synchronous. The
     * binding is therefore gone before stopSelf, so the service can be destroyed.
     */
    public void stopClient() {
        sendToClient("____onStop____", null);
        stopSelf();
    }

    /**
     * Sends a ping that the client answers with nothing. Only a RemoteException, such as a dead
     * binder, counts as not alive.
     */
    public boolean isClientAlive() {
        ClientCallback current = client;
        if (current != null) {
            try {
                current.call("____testAlive____", null);
                return true;
            } catch (RemoteException e) {
            }
        }
        return false;
    }


    public abstract Bundle handleClientCall(String action, Bundle params);

    public abstract void onHandleIntent(Intent intent, int flags, int startId);

    public abstract void onClientReady();

    /**
     * Entry point for client calls, run on binder threads. A null action returns null, the two
     * reserved actions are handled here, and every other action goes to handleClientCall.
     */
    private ServiceApi.Stub binder = new ServiceApi.Stub() {

        @Override
        public Bundle call(String action, Bundle params) throws RemoteException {
            if (action == null) {
                return null;
            }
            if (action.equals("____setClientStub____")) {
                if (params != null) {
                    try {
                        Messenger messenger = params.getParcelable("clientStub");
                        if (messenger != null) {
                            // onClientReady fires only when no client was set. A later stub just
                            // replaces the callback without it.
                            if (client == null) {
                                client = ClientCallback.Stub.asInterface(messenger.getBinder());
                                onClientReady();
                            } else {
                                client = ClientCallback.Stub.asInterface(messenger.getBinder());
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return null;
            }
            if (action.equals("____testAlive____")) {
                return null;
            }
            return handleClientCall(action, params);
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kills this service's own process after the normal teardown, ending everything else
        // running in that process.
        Process.killProcess(Process.myPid());
    }
}
