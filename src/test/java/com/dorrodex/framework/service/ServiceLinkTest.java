/*
 * Binds a client to a service through a binder that forwards transactions, then checks a round
 * trip in which the service calls the client back during the client's own call. EchoService
 * answers a call by first sending "progress" to the client and folding the client's ack into its
 * reply; Client acks with the action and the text. setUp registers the wrapped binder with
 * Robolectric, binds, and idles the main looper so the connection callbacks have run before each
 * test.
 */
package com.dorrodex.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceLinkTest {
    public static class EchoService extends BaseService {
        boolean clientReady;

        @Override public Bundle handleClientCall(String action, Bundle params) {
            Bundle ack = sendToClient("progress", params);
            Bundle result = new Bundle();
            result.putString("reply", action + " " + params.getString("text") + " " + ack.getString("ack"));
            return result;
        }
        @Override public void onHandleIntent(Intent intent, int flags, int startId) {}
        @Override public void onClientReady() {clientReady = true;}
    }

    static class Client extends ServiceClient {
        boolean connected;

        Client(Context context) {super(context, EchoService.class);}
        @Override protected Bundle onServiceCall(String action, Bundle params) {
            Bundle ack = new Bundle();
            ack.putString("ack", action + " of " + params.getString("text"));
            return ack;
        }
        @Override protected void onServiceConnected2() {connected = true;}
        @Override protected void onServiceDisconnected2() {connected = false;}
    }

    /** Hands the service's binder over as another process would see it: calls are parcelled. */
    static class RemoteBinder extends Binder {
        private final IBinder target;

        RemoteBinder(IBinder target) {this.target = target;}
        /**
         * Forwards every transaction to the service's binder, so the client holds this wrapper and
         * not the service's own binder object.
         */
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }

    private EchoService service;
    private Client client;

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(EchoService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EchoService.class), new RemoteBinder(service.onBind(null)));
        client = new Client(app);
        assertTrue(client.bindService(null));
        // Robolectric posts the connection callbacks to the main looper; idling runs them so
        // connected and clientReady are set.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aBoundClientCallsTheServiceWhichCallsBack() {
        assertTrue(client.connected);
        assertTrue(service.clientReady);
        Bundle params = new Bundle();
        params.putString("text", "note-7");

        Bundle result = client.sendCommand("sync", params);

        // Traced: the service sends "progress" with text "note-7", the client acks "progress of
        // note-7", and the reply joins action, text and ack.
        assertEquals("sync note-7 progress of note-7", result.getString("reply"));
        assertTrue(client.isServiceAlive());
    }

    @Test
    public void stoppingFromTheServiceUnbindsTheClient() {
        // Once the service has stopped its client, a call gives null instead of a reply.
        service.stopClient();
        assertFalse(client.isServiceAlive());
        assertNull(client.sendCommand("sync", new Bundle()));
    }
}
