/*
 * Binder interface through which a service calls back into its client with an action string and an
 * optional Bundle, and gets an optional Bundle back. Stub is the receiving side: the client
 * subclasses it, and onTransact unpacks each incoming transaction and passes it to call.
 * asInterface gives the caller either that local object or a Proxy that packs the same call into a
 * parcel. Both sides use one parcel layout: interface token, action string, then a presence flag
 * before each Bundle.
 */
package com.dorrodex.framework.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ClientCallback extends IInterface {
    public Bundle call(String action, Bundle params) throws RemoteException;

    public static abstract class Stub extends Binder implements ClientCallback {
        /**
         * Interface token written by the proxy and checked by onTransact, so both ends must use
         * the same string.
         */
        private static final String DESCRIPTOR = "IClient";
        /**
         * The only code handled besides the interface query; the proxy sends the same value.
         */
        static final int TRANSACTION_CALL = 1;

        /**
         * Registers this object under the descriptor, so asInterface in the same process finds it
         * through queryLocalInterface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null. It returns the object itself when it lives in this process, and
         * otherwise a Proxy that sends each call as a transaction.
         */
        public static ClientCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof ClientCallback) ? (ClientCallback) iin : new ClientCallback.Stub.Proxy(obj);
            }
        }

        /**
         * Reads in the order the proxy wrote: token check, action, then 1 or 0 for whether a
         * Bundle follows. For example, action "x" with no params reads "x", then 0, and passes
         * null. Unknown codes fall through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_CALL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Bundle _arg1;
                    if (0 != data.readInt()) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    Bundle _result = this.call(_arg0, _arg1);
                    // The no-exception marker must come before the result so the proxy's
                    // readException consumes it first. A result is written as 1 followed by the
                    // Bundle, and no result as 0.
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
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
         * Caller-side half that turns each call into a synchronous transaction on the remote
         * binder.
         */
        private static class Proxy implements ClientCallback {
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
                // Both parcels come from the pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(action);
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_CALL, _data, _reply, 0);
                    // Rethrows any exception the receiving side reported, before the result flag
                    // is read.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
