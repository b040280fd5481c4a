// Stand-in for the verify service's AIDL interface IVerify, as an in-process binder.
package com.pvr.verify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVerify extends IInterface {
    void verifyAsync(String appID, String packageName, String publicKey, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IVerify {
        private static final String DESCRIPTOR = "com.pvr.verify.IVerify";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVerify asInterface(IBinder binder) {
            // Remote binders give null here; generated AIDL code wraps them in a Proxy.
            return binder == null ? null : (IVerify) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
