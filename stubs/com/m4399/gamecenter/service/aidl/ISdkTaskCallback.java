/*
 * Stand-in for the game box's AIDL callback (the game box app is not built here), written the
 * way the AIDL tool writes it: the game box calls onGetUdId with the device's udid.
 */
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkTaskCallback extends IInterface {
    void onGetUdId(String udid) throws RemoteException;

    abstract class Stub extends Binder implements ISdkTaskCallback {
        private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ISdkTaskCallback";
        static final int TRANSACTION_onGetUdId = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISdkTaskCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISdkTaskCallback) {
                return (ISdkTaskCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onGetUdId) {
                data.enforceInterface(DESCRIPTOR);
                onGetUdId(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISdkTaskCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onGetUdId(String udid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(udid);
                    mRemote.transact(TRANSACTION_onGetUdId, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
