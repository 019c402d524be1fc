/*
 * Stand-in for the game box's AIDL service interface (the game box app is not built here),
 * written the way the AIDL tool writes it: a client registers an ISdkTaskCallback and asks for
 * the udid, which arrives through the callback. Without a game box no service answers the bind;
 * a test can bind its own Stub.
 */
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskBinder extends IInterface {
    void registerCallback(ISdkTaskCallback callback) throws RemoteException;

    void unregisterCallback(ISdkTaskCallback callback) throws RemoteException;

    void getGameBoxUdId() throws RemoteException;

    abstract class Stub extends Binder implements ITaskBinder {
        private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ITaskBinder";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getGameBoxUdId = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITaskBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITaskBinder) {
                return (ITaskBinder) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(ISdkTaskCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(ISdkTaskCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getGameBoxUdId:
                    data.enforceInterface(DESCRIPTOR);
                    getGameBoxUdId();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITaskBinder {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerCallback(ISdkTaskCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(ISdkTaskCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback);
            }

            @Override
            public void getGameBoxUdId() throws RemoteException {
                call(TRANSACTION_getGameBoxUdId, null);
            }

            private void call(int code, ISdkTaskCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code != TRANSACTION_getGameBoxUdId) {
                        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
