/*
 * Binder IPC contract the service uses to push device strings, android.os.Message objects and
 * numbered events to clients that may live in another process. Stub is the receiving side:
 * onTransact reads each parcel by transaction code and calls the matching abstract method. Proxy
 * is the sending side: it writes the interface token and arguments in the same order, then makes a
 * synchronous transact. asInterface picks the Stub itself when caller and callee share a process
 * and a Proxy otherwise. The write order in Proxy and the read order in onTransact must stay
 * identical, or arguments are read as the wrong fields.
 */
package com.ixritec.ralvitra.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

/* Callback interface for events and messages. */
public interface CloudCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements CloudCallback {
        /**
         * The token written by writeInterfaceToken and checked by enforceInterface, and the key
         * queryLocalInterface matches. Both ends must use exactly this string, even though it
         * differs from the Java interface name.
         */
        private static final String DESCRIPTOR = "com.ixritec.ralvitra.service.ICloudCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, which is what lets
            // asInterface hand back the Stub directly inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a CloudCallback interface, generating a proxy if needed.
         */
        public static com.ixritec.ralvitra.service.CloudCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local hit means calls become plain Java calls with no parceling; otherwise a Proxy
            // wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.ixritec.ralvitra.service.CloudCallback))) {
                return ((com.ixritec.ralvitra.service.CloudCallback) iin);
            }
            return new CloudCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without an interface check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDeviceMessage: {
                    // enforceInterface throws SecurityException if the caller's token differs, so
                    // a mismatched client fails before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onDeviceMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    Message _arg0;
                    // A nullable Message travels as an int flag (1 present, 0 null) followed by
                    // its fields, mirroring Proxy.onMessage.
                    if ((0 != data.readInt())) {
                        _arg0 = Message.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onEvent(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

            }
            // Unknown codes fall through to Binder's default handling, which reports them as not
            // handled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and both ends of a connection must agree
         * on every value.
         */
        static final int TRANSACTION_onDeviceMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onEvent = (IBinder.FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements com.ixritec.ralvitra.service.CloudCallback {
            /**
             * The remote binder from asInterface; asBinder hands it back so RemoteCallbackList can
             * key registrations by it.
             */
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDeviceMessage(String message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    // Flag 0 makes this a blocking two-way call, so the calling thread waits until
                    // the client's method returns. readException rethrows any exception the Stub
                    // reported instead of writeNoException.
                    remote.transact(Stub.TRANSACTION_onDeviceMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The finally block recycles both parcels even when transact throws, for
                    // example with DeadObjectException after the client process has died, which
                    // CloudService.dispatchToClients catches.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(Message message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag written here is what onTransact reads to decide whether a Message
                    // follows.
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onEvent(int what, String data) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeString(data);
                    remote.transact(Stub.TRANSACTION_onEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onDeviceMessage(String message) throws RemoteException;

    public void onMessage(Message m) throws RemoteException;

    void onEvent(int what, String data) throws RemoteException;
}
