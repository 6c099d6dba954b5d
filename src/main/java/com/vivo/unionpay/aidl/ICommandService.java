/*
 * Binder interface by which a client asks a remote service to run a numbered command for a package
 * with a token, registers an IClientCallback for results, and hands over a binder of its own. It
 * follows the same Stub and Proxy pattern as IClientCallback: asInterface returns the local Stub
 * in the same process and a Proxy otherwise. Each Proxy method writes the interface token and its
 * arguments in a fixed order, sends a transaction with flags 0 so the caller waits, and rethrows
 * any remote exception through readException. onTransact reads arguments in exactly the order
 * Proxy writes them, so both sides must be edited together.
 */
package com.vivo.unionpay.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICommandService extends IInterface {

    void doCommand(int cmd, String packageName, String token, int cmdId) throws RemoteException;

    void registerClient(IClientCallback iClientCallback, String packageName, int cmd) throws RemoteException;

    void registerProcessDeath(IBinder iBinder, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ICommandService {
        private static final String DESCRIPTOR = "com.vivo.unionpay.aidl.ICommandService";
        /**
         * Transaction codes must be distinct and identical on both sides; an unknown code goes to
         * Binder's default onTransact.
         */
        static final int TRANSACTION_doCommand = 1;
        static final int TRANSACTION_registerClient = 2;
        static final int TRANSACTION_registerProcessDeath = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null instead of a Proxy.
         */
        public static ICommandService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ICommandService)) {
                return new Proxy(iBinder);
            }
            return (ICommandService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_doCommand:
                    // Checks the interface token before reading so a parcel meant for another
                    // interface is rejected.
                    data.enforceInterface(descriptor);
                    // Reads cmd, packageName, token and cmdId in the order doCommand in Proxy
                    // writes them.
                    doCommand(data.readInt(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerClient:
                    data.enforceInterface(descriptor);
                    // The incoming binder is wrapped with IClientCallback.Stub.asInterface, so a
                    // null binder reaches registerClient as a null callback.
                    registerClient(com.vivo.unionpay.aidl.IClientCallback.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerProcessDeath:
                    data.enforceInterface(descriptor);
                    // The binder is handed over as is, without wrapping in an interface.
                    registerProcessDeath(data.readStrongBinder(), data.readString());
                    reply.writeNoException();
                    return true;
                // Replies with DESCRIPTOR so the binder framework can learn which interface this
                // object serves.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICommandService {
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
             * The two strings sit between two ints, so any change to argument order must be
             * mirrored in onTransact.
             */
            public void doCommand(int cmd, String packageName, String token, int cmdId) throws RemoteException {
                Parcel data = android.os.Parcel.obtain();
                Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(cmd);
                    data.writeString(packageName);
                    data.writeString(token);
                    data.writeInt(cmdId);
                    mRemote.transact(Stub.TRANSACTION_doCommand, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A null callback is sent as a null binder, which the receiving Stub turns back into a
             * null callback; the int is written after the package name.
             */
            public void registerClient(IClientCallback callback, String packageName, int cmdId) throws RemoteException {
                IBinder iBinder = null;
                Parcel _data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    _data.writeString(packageName);
                    _data.writeInt(cmdId);
                    mRemote.transact(Stub.TRANSACTION_registerClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The binder goes across unchanged, letting the service keep a reference to an object
             * living in the caller's process.
             */
            public void registerProcessDeath(IBinder binder, String packageName) throws RemoteException {
                Parcel _data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(binder);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_registerProcessDeath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
