/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine is not rebuilt here).
 * UnitySendMessage only logs each message as "<object> <method> <body>" under the tag "Unity",
 * so that a run shows what the engine would receive and a test reads it from the log.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        Log.i(TAG, objectName + " " + methodName + " " + message);
    }
}
