/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity, the activity a Unity
 * export runs the game in. Here it is a plain Activity: the engine and its view are not rebuilt.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
