// Stand-in for the Unity engine's UnityPlayer: only UnitySendMessage, which logs each message it is
// given instead of handing it to a game object.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String objectName, String methodName, String message) {
        Log.i("UnityPlayer", objectName + "." + methodName + "(" + message + ")");
    }
}
