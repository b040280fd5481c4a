package com.brilerel.aosoperation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.pvr.verify.ICallback;
import com.pvr.verify.IVerify;
import com.unity3d.player.UnityPlayer;

/**
 * Flow: constructing an instance creates the shared handler thread, then bindVerifyService
 * connects, then verifyAPP or verifyAPPExt sends the request. The final code arrives later through
 * mICallback, or as TOOL_TIME_OUT after 10 seconds.
 */
public class VerifyTool {

    public static final int CALL_SUCCESS=0;
    public static final int INVALID_PARAMS=-1;
    public static final int SERVICE_NOT_EXIST=-2;
    public static final int EXCEPTION=-4;
    public static final int BIND_FAILD=-3;

    //callback to C#
    public static NativeVerfyInterface verfyCallback = null;
    private static final String TAG="VerifyTool";
    // callback Context
    private Context mContext = null;
    // Set IVerify instance to null
    private static IVerify mVerifyService = null;
    //verify tool timeout
    private static final int TOOL_TIME_OUT = -5;
    /**
     * Also a handler message id, meaning "rebind after the service died".
     */
    public static final int SERIVACE_DIED = -6;
    public static final int TIME_OUT_DELAY = 10*1000;//timeout delay, 10 seconds
    public static final int TIME_BIND_DELAY = 5*1000;

    public static String myappID = null;
    public static String mypublicKey = null;
    public static boolean iserDied = false;

    // unity callback object name
    private static String unityObjectName = null;

    //will post delay
    private class MyHandler extends Handler{
        public MyHandler(){
            super();
        }
        public MyHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // mICallback removes this message, so a timeout is reported only when no answer
                // came within 10 seconds.
                case TOOL_TIME_OUT:
                    if ( verfyCallback != null) {
                        verfyCallback.verifyCallback(TOOL_TIME_OUT);
                    }
                    if (unityObjectName != null && !unityObjectName.isEmpty()) {
                        Log.d(TAG, "callback onServiceConnected ");
                        UnityPlayer.UnitySendMessage(unityObjectName, "verifyAPPCallback", TOOL_TIME_OUT + "");
                    }
                    break;
                case SERIVACE_DIED:
                    // Rebinds with the mContext of the instance that created the shared handler.
                    bindVerifyService(mContext, unityObjectName);
                    break;
            }
        }
    }
    static MyHandler myHandler = null;
    public VerifyTool(){
        // The handler is static, so only the first instance creates the thread, and MyHandler runs
        // against that instance.
        if(myHandler == null){
            HandlerThread handlerThread = new HandlerThread("handler_thread");
            handlerThread.start();
            myHandler = new MyHandler(handlerThread.getLooper());
        }
    }
    // verify service action, use in bind
    public static final String VERIFY_SERVCIE_ACTION = "com.pvr.verify.VERIFY_APP";
    // verify service package name
    public static final String VERIFY_SERVCIE_PKG = "com.pvr.verify";

    /*
     * Application authorization authentication, returns the result code
     */
    public static int verifyAPPExt(Context mContext,String appID, String publicKey)
    {
        int result=-1;
        // Kept so that a reconnect after a service death can resend the request. mICallback clears
        // them.
        myappID = appID;
        mypublicKey = publicKey;
        // Detect the verify service, return code: SERVICE_NOT_EXIST
        if (!checkAppInstalled( mContext, VERIFY_SERVCIE_PKG)) {
            Log.d(TAG, "verify service not exist");
            result= SERVICE_NOT_EXIST;
        } else {
            IVerify service = null;
            // Null until onServiceConnected runs, and again after a disconnect.
            if (mVerifyService != null) {
                service = mVerifyService;
            }
            // If service is not bound, return code: BIND_FAILD
            if (service != null) {
                try {
                    //service is bind
                    //invoke verifyAsync
                    //传入参数,并传递给服务端一个回调，服务完成校验任务后会通过回调来反馈结果
                    //Pass the parameters and a callback to the service side, which will feedback the result through the callback when the service completes the check task.
                    service.verifyAsync(appID,mContext.getPackageName(), publicKey, mICallback);
                    if(myHandler != null){
                        // Arms the 10-second timeout (10 * 1000 ms) only after the request has
                        // been sent.
                        myHandler.sendEmptyMessageDelayed(TOOL_TIME_OUT, TIME_OUT_DELAY);
                    }
                    // CALL_SUCCESS only means the request was sent. The verdict comes later
                    // through the callback.
                    result=CALL_SUCCESS;
                    Log.d(TAG, "result = "+result);
                } catch (Exception e) {//any exception returns EXCEPTION
                    result= EXCEPTION ;
                    e.printStackTrace();
                }
            } else {
                // service not bound, return value BIND_FAILD
                Log.d(TAG, "verify service is null");
                result= BIND_FAILD;
            }
        }

        // Failures are reported at once through both channels as well as returned. Success waits
        // for the asynchronous callback.
        if (verfyCallback != null && result != CALL_SUCCESS) {
            verfyCallback.verifyCallback(result);
        }
        if(unityObjectName != null && !unityObjectName.isEmpty() && result != CALL_SUCCESS)
        {
            Log.d(TAG, "callback onServiceConnected ");
            UnityPlayer.UnitySendMessage(unityObjectName, "verifyAPPCallback",result+"");
        }

        return result;
    }

    /*
     * Application authorization authentication
     * @param appID application ID
     * @param publicKey authorized public key
     * @return is successful authentication
     */
    public static boolean verifyAPP(Context mContext,String appID, String publicKey) {
        int result=-1;
        // When both appID and publicKey are null, returns false and reports nothing through the
        // callbacks.
        if(appID == null && publicKey == null)
        {
            Log.d(TAG,"invalid params");
            return false;
        }
        myappID = appID;
        mypublicKey = publicKey;
        // Detect the verify service, return code: SERVICE_NOT_EXIST
        if (!checkAppInstalled( mContext, VERIFY_SERVCIE_PKG)) {
            Log.d(TAG, "verify service not exist");
            result= SERVICE_NOT_EXIST ;
        } else {
            IVerify service = null;
            if (mVerifyService != null) {
                service = mVerifyService;
            }
            // If service is not bound, return code: BIND_FAILD
            if (service != null) {
                try {
                    //service is bind
                    //invoke verifyAsync
                    //传入参数,并传递给服务端一个回调，服务完成校验任务后会通过回调来反馈结果
                    //Pass the parameters and a callback to the service side, which will feedback the result through the callback when the service completes the check task.
                    service.verifyAsync(appID,mContext.getPackageName(), publicKey, mICallback);
                    if(myHandler != null){
                        myHandler.sendEmptyMessageDelayed(TOOL_TIME_OUT, TIME_OUT_DELAY);
                    }
                    result=CALL_SUCCESS;
                    Log.d(TAG, "result = "+result);
                } catch (Exception e) {//any exception returns EXCEPTION
                    result= EXCEPTION ;
                    e.printStackTrace();
                }
            } else {
                // service not bound, return value BIND_FAILD
                Log.d(TAG, "verify service is null");
                result= BIND_FAILD ;
            }
        }

        if (verfyCallback != null && result != CALL_SUCCESS) {
            //add for Unity invoke
            verfyCallback.verifyCallback(result);
        }
        if(unityObjectName != null && !unityObjectName.isEmpty() && result != CALL_SUCCESS)
        {
            Log.d(TAG, "callback onServiceConnected ");
            UnityPlayer.UnitySendMessage(unityObjectName, "verifyAPPCallback",result+"");
        }

        // True only means the request was sent, not that the app passed verification.
        return result == CALL_SUCCESS;

    }

    // register the callback to get failed result
    //PC:указать обратный вызов, чтобы получить результат сбой
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mVerifyService = IVerify.Stub.asInterface(service);
            Log.d(TAG,"connect ok");
            // Non-null ids mean a request sent before the disconnect never got an answer, so it is
            // resent.
            if(iserDied && mypublicKey!= null && myappID != null){
                int result = verifyAPPExt(mContext,myappID,mypublicKey);
                if(result != CALL_SUCCESS){
                    if (verfyCallback != null) {
                        //add for Unity invoke
                        verfyCallback.verifyCallback(result);
                    }
                    if(unityObjectName != null && !unityObjectName.isEmpty())
                    {
                        Log.d(TAG, "callback onServiceConnected ");
                        UnityPlayer.UnitySendMessage(unityObjectName, "verifyAPPCallback",result+"");
                    }
                    iserDied = false;
                }
            }else{
                // On the first connection the callers are told binding finished, so they can start
                // verification.
                if(verfyCallback != null )//绑定服务完成后需要回调给U3D，C#再去做检测
                {
                    verfyCallback.bindSuccessCallback();
                }
                if(unityObjectName != null && !unityObjectName.isEmpty())
                {
                    Log.d(TAG, "callback onServiceConnected ");
                    UnityPlayer.UnitySendMessage(unityObjectName, "BindVerifyServiceCallback","");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mVerifyService = null;
            // Marks the connection as died so the next connect resends the pending request.
            iserDied = true;
            if(myHandler != null){
                // The pending answer cannot arrive over a dead binder, so the timeout is dropped
                // and a rebind is scheduled in 5 seconds.
                myHandler.removeMessages(TOOL_TIME_OUT);//Clean up time
                myHandler.sendEmptyMessageDelayed(SERIVACE_DIED, TIME_BIND_DELAY);
            }else{
                Log.i(TAG,"verify service died and  handler is null");
            }
            Log.d(TAG,"disconnected");
        }
    };

    public static void setUnityOject(String objectname) {
        unityObjectName = objectname;
    }


    /*
     * Bind remote service
     * 绑定远程服务
     * @param context context
     */
    public boolean bindVerifyService(Context context,String objectname) {
        Log.i(TAG,"bindVerifyService");
        if (context == null) {
            return false;
        }
        mContext = context;
        // Overwrites any name set earlier through setUnityOject.
        unityObjectName =objectname;

        Intent verifyIntent = new Intent(VERIFY_SERVCIE_ACTION);
        verifyIntent.setPackage(VERIFY_SERVCIE_PKG);
        try {
            // Returns false when no matching service exists. Exceptions such as SecurityException
            // are caught and also give false.
            return mContext.bindService(verifyIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.d(TAG, "bind " + e.toString());
            return false;
        }
    }

    /*
     * Unbind remote service
     * 解绑远程服务
     */

    public void unbindVerifyService() {
        Log.i(TAG,"unbindVerifyService");
        // mContext is set only by bindVerifyService, so nothing is unbound before a bind.
        if (mContext == null) { //绑定为空不存在
            return;
        }

        try {
            mContext.unbindService(serviceConnection);
        }catch (Exception e) {
            Log.d(TAG, "unbind "+ e.toString());
        }
    }

    /*
     * Callback interface
     * 回调接口
     */
    private static ICallback mICallback = new ICallback.Stub() {
        @Override
        public void callback(int code) throws RemoteException {
            Log.i(TAG, "callback# " + Thread.currentThread().toString());
            Log.i(TAG, "callback# code:" + code);
            // Clearing the ids prevents a later reconnect from resending a request that has
            // already been answered.
            myappID = null;
            mypublicKey = null;
            if(myHandler != null){
                // Cancels the timeout so each request produces a single result.
                myHandler.removeMessages(TOOL_TIME_OUT);
            }
            if (verfyCallback != null) {
                verfyCallback.verifyCallback(code);
            }
            if(unityObjectName != null && !unityObjectName.isEmpty())
            {
                Log.d(TAG, "callback onServiceConnected ");
                UnityPlayer.UnitySendMessage(unityObjectName, "verifyAPPCallback",code+"");
            }
        }
    };

    /*
     * register the callback to get detection results
     * 注册一个回调接口，以获取检测结果
     * @param callback callback
     */
    public static void registerCallback(NativeVerfyInterface callback) {
        verfyCallback = callback;
    }

    /*
     * Unregister callbacks
     * 解注册回调
     * @param callback callback
     */
    public static void unRegisterCallback(NativeVerfyInterface callback) {
        // Clears whatever callback is registered; the argument is not compared.
        verfyCallback = null;
    }

    /*
     * Detect whether the service is installed
     * 检测服务是否安装
     * @param cotext context
     * @param pkgName verify package name
     */

     public static boolean checkAppInstalled(Context context, String pkgName) {

         // A null or empty name counts as not installed.
         if (pkgName == null || pkgName.isEmpty()) {
             return false;
         }
         PackageInfo packageInfo  = null;
         // Try to get package information
         try {
             // Flags 0 are enough, since only the package's existence matters.
             packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo  = null;
            Log.d(TAG, e.toString());
        }
         // can not find the package information
         if(packageInfo ==  null){
             return false;
        }else{
            return true;
        }
    }
}
