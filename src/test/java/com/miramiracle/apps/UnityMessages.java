package com.miramiracle.apps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** Reads the messages that reached the Unity engine stand-in, which logs each one. */
public final class UnityMessages {
    private UnityMessages() {
    }

    public static void clear() {
        ShadowLog.clear();
    }

    /** The bodies of the messages sent to the method, oldest first. */
    public static List<String> bodies(String method) {
        List<String> bodies = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            String[] parts = item.msg.split(" ", 3);
            if (parts[1].equals(method)) {
                bodies.add(parts[2]);
            }
        }
        return bodies;
    }

    /** The JSON body of the method's first message. */
    public static JSONObject first(String method) throws JSONException {
        return new JSONObject(bodies(method).get(0));
    }

    /** Runs the main looper (and its clock) until the method's first message has come (from any thread); its body. */
    public static String await(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            List<String> bodies = bodies(method);
            if (!bodies.isEmpty()) {
                return bodies.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Unity got no " + method);
    }
}
