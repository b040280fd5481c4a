// Stand-in for the verify service's AIDL interface ICallback, as an in-process binder.
package com.pvr.verify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    void callback(int code) throws RemoteException;

    /**
     * Lacks onTransact: calls from other processes never reach callback.
     */
    abstract class Stub extends Binder implements ICallback {
        public Stub() {
            attachInterface(this, "com.pvr.verify.ICallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
