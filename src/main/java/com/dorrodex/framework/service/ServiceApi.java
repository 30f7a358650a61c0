/*
 * Binder interface for calls from a client into the service, taking an action string and an
 * optional Bundle and returning an optional Bundle. It follows the same layout as ClientCallback
 * under its own descriptor, so a token mismatch is rejected. The service's Stub subclass receives
 * transactions in onTransact and hands them to call. The client reaches it through asInterface,
 * which returns the local object in the same process or a Proxy that writes the parcel.
 */
package com.dorrodex.framework.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ServiceApi extends IInterface {
    public Bundle call(String action, Bundle params) throws RemoteException;

    public static abstract class Stub extends Binder implements ServiceApi {
        /**
         * Token checked on every incoming call; the proxy writes the same string.
         */
        private static final String DESCRIPTOR = "IService";
        /**
         * Transaction code shared by Proxy and onTransact.
         */
        static final int TRANSACTION_CALL = 1;

        /**
         * Makes this object discoverable by queryLocalInterface, so same-process callers skip
         * parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder, the local stub when one is registered here, and otherwise
         * a Proxy.
         */
        public static ServiceApi asInterface(IBinder remote) {
            if (remote == null) {
                return null;
            } else {
                IInterface iin = remote.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof ServiceApi ? (ServiceApi) iin : new ServiceApi.Stub.Proxy(remote);
            }
        }

        /**
         * Unpacks the request in write order: token, action, then a flag where 0 means params is
         * null and anything else means a Bundle follows. The action and params go to call, and
         * codes other than these two go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_CALL: {
                    data.enforceInterface(DESCRIPTOR);
                    String action = data.readString();
                    Bundle params;
                    int t = data.readInt();
                    if (0 != t) {
                        params = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        params = null;
                    }

                    Bundle result = this.call(action, params);
                    // Marker first, then 1 and the Bundle for a result, or 0 for none, matching
                    // what Proxy reads back.
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sends calls to a service binder and blocks until the reply arrives.
         */
        private static class Proxy implements ServiceApi {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Bundle call(String action, Bundle params) throws RemoteException {
                // Pooled parcels, returned in finally even if the transaction fails.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(action);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(TRANSACTION_CALL, data, reply, 0);
                    // Surfaces an exception reported by the service before the result flag is
                    // read.
                    reply.readException();
                    if (0 != reply.readInt()) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
