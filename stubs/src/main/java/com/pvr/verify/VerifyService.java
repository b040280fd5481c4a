// Stand-in for the headset's licence verify service (package com.pvr.verify): it refuses every
// request. Its answer comes later on the main thread, as a remote service's would.
package com.pvr.verify;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

public class VerifyService extends Service {
    public static final int REFUSED = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return new IVerify.Stub() {
            @Override
            public void verifyAsync(String appID, String packageName, String publicKey, ICallback callback) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        callback.callback(REFUSED);
                    } catch (RemoteException e) {
                        Log.e("VerifyService", "callback", e);
                    }
                });
            }
        };
    }
}
