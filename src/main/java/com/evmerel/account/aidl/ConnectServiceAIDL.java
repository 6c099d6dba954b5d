/*
 * Binder interface through which a client hands the account app the intent it bound with and
 * registers a callback under a package name and sign key. Stub, on the service side, turns each
 * transaction code back into a call on its own methods; Proxy, on the client side, packs the same
 * arguments in the same order and sends them. asInterface picks between the two: the local object
 * when the binder lives in this process, otherwise a Proxy. Both sides must agree on the
 * descriptor, the codes and the field order.
 */
package com.evmerel.account.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The account app's service: it takes the intent the client bound with and the client's callback,
 * which it answers once it has checked the client's sign key.
 */
public interface ConnectServiceAIDL extends IInterface {

    void updateIntent(Intent intent) throws RemoteException;

    void registerCallBack(String pkgName, String signKey, IAccountCallBack callBack) throws RemoteException;

    abstract class Stub extends Binder implements ConnectServiceAIDL {
        private static final String DESCRIPTOR = "com.evmerel.account.aidl.ConnectServiceAIDL";
        /**
         * Proxy sends these codes and onTransact matches them, so renumbering one side alone makes
         * calls land on the wrong method.
         */
        static final int TRANSACTION_updateIntent = 1;
        static final int TRANSACTION_registerCallBack = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ConnectServiceAIDL asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns the Stub itself only for a same-process binder attached
            // with this descriptor; any other binder is remote and gets wrapped.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ConnectServiceAIDL)) {
                return new Proxy(iBinder);
            }
            return (ConnectServiceAIDL) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_updateIntent:
                    data.enforceInterface(descriptor);
                    // A leading 0 stands for a null intent.
                    updateIntent(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallBack:
                    data.enforceInterface(descriptor);
                    // Reads the two strings and the binder in exactly the order
                    // Proxy.registerCallBack wrote them; a null binder becomes a null callback.
                    registerCallBack(data.readString(), data.readString(),
                            IAccountCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query without checking an interface token.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ConnectServiceAIDL {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void updateIntent(Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes the 1/0 presence flag that onTransact reads before it unparcels the
                    // intent.
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_updateIntent, _data, _reply, 0);
                    // Rethrows here any exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    // The parcels come from a pool and go back to it whether or not the
                    // transaction threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerCallBack(String pkgName, String signKey, IAccountCallBack callBack) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeString(signKey);
                    _data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallBack, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
