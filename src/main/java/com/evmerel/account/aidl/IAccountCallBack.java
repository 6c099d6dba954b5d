/*
 * Binder callback the account app calls to deliver the signed-in account, a verify page's outcome
 * and an account change. The service holds a Proxy that packs each call's arguments under its
 * transaction code; the client's Stub subclass receives them in onTransact and calls its own
 * methods in that process. onAccountVerifyResult and onAccountsChange share one wire form, an int
 * then two strings, so Proxy sends both through transactResult and only the code tells them apart.
 */
package com.evmerel.account.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What the account app tells a client: the signed-in account, a verify page's result and a
 * change of account.
 */
public interface IAccountCallBack extends IInterface {

    void onAccountInfoResult(String name, String openId, String vivoToken, boolean needAuthToken) throws RemoteException;

    void onAccountVerifyResult(int stat, String verifyFailedMsg, String fromContext) throws RemoteException;

    void onAccountsChange(int logoutCode, String from, String fromContext) throws RemoteException;

    abstract class Stub extends Binder implements IAccountCallBack {
        private static final String DESCRIPTOR = "com.evmerel.account.aidl.IAccountCallBack";
        /**
         * Proxy and onTransact share these codes; codes 2 and 3 carry identical payloads, so a
         * mismatch would deliver a verify result as an account change, or the reverse, without any
         * error.
         */
        static final int TRANSACTION_onAccountInfoResult = 1;
        static final int TRANSACTION_onAccountVerifyResult = 2;
        static final int TRANSACTION_onAccountsChange = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountCallBack asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A same-process binder resolves to the Stub directly; any other binder is wrapped in
            // a Proxy that marshals every call.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IAccountCallBack)) {
                return new Proxy(iBinder);
            }
            return (IAccountCallBack) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_onAccountInfoResult:
                    data.enforceInterface(descriptor);
                    // needAuthToken travels as an int, and any nonzero value reads as true.
                    onAccountInfoResult(data.readString(), data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAccountVerifyResult:
                    data.enforceInterface(descriptor);
                    onAccountVerifyResult(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAccountsChange:
                    data.enforceInterface(descriptor);
                    onAccountsChange(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                // The framework's interface query is answered with the descriptor and no token
                // check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAccountCallBack {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onAccountInfoResult(String name, String openId, String vivoToken, boolean needAuthToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(openId);
                    _data.writeString(vivoToken);
                    // Sent as 1 or 0; onTransact turns any nonzero int back into true.
                    _data.writeInt(needAuthToken ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onAccountInfoResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onAccountVerifyResult(int stat, String verifyFailedMsg, String fromContext) throws RemoteException {
                transactResult(Stub.TRANSACTION_onAccountVerifyResult, stat, verifyFailedMsg, fromContext);
            }

            public void onAccountsChange(int logoutCode, String from, String fromContext) throws RemoteException {
                transactResult(Stub.TRANSACTION_onAccountsChange, logoutCode, from, fromContext);
            }

            /**
             * The two results have the same form: a code and two strings.
             */
            private void transactResult(int code, int stat, String msg, String fromContext) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The field order is int, string, string, matching the reads in both
                    // onTransact cases.
                    _data.writeInt(stat);
                    _data.writeString(msg);
                    _data.writeString(fromContext);
                    // The caller's code picks the method on the receiving side; flags 0 makes the
                    // call wait for the reply.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception that the receiving side reported in the reply.
                    _reply.readException();
                } finally {
                    // Both pooled parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
