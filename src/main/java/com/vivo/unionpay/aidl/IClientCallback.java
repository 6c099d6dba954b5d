/*
 * Binder interface through which another process hands a client an integer status and a message.
 * Stub turns incoming transactions into doCommandCallback calls, Proxy packs calls into parcels
 * for a remote binder, and asInterface picks one of the two. Proxy writes status then msg and
 * onTransact reads them in that same order, so the two must change together.
 */
package com.vivo.unionpay.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IClientCallback extends IInterface {

    void doCommandCallback(int status, String msg) throws RemoteException;

    abstract class Stub extends Binder implements IClientCallback {
        private static final String DESCRIPTOR = "com.vivo.unionpay.aidl.IClientCallback";
        /**
         * Shared by Proxy and onTransact; a different value on one side would make calls fall
         * through to the default case.
         */
        static final int TRANSACTION_doCommandCallback = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object from the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub itself when in the same process so no
         * parceling happens, and otherwise a Proxy.
         */
        public static IClientCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IClientCallback)) {
                return new Proxy(iBinder);
            }
            return (IClientCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_doCommandCallback:
                    // enforceInterface throws when the parcel's interface token does not match
                    // DESCRIPTOR, so foreign parcels are refused before reading.
                    data.enforceInterface(descriptor);
                    doCommandCallback(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                // Answers descriptor queries made through the binder framework.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IClientCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * Flags 0 make the call wait for the reply, and readException rethrows an exception
             * raised on the receiving side; the finally block recycles both parcels even when
             * transact throws.
             */
            public void doCommandCallback(int status, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_doCommandCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
