package com.quadebex.otogi.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miramiracle.apps.UnityApplication;
import com.quadebex.otogi.AndroidUtils;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any failure is logged and swallowed, so the message is dropped without crashing the
        // service. Examples are a non-numeric localNotifID, or a data-only message where
        // getNotification() returns null.
        try
        {
            String from = remoteMessage.getFrom();
            String userInfo = null;
            // Stays null when the payload has no localNotifID key.
            Integer localNotifID = null;

            Map<String, String> data = remoteMessage.getData();
            if (data.containsKey("userInfo"))
            {
                userInfo = data.get("userInfo");
            }

            if (data.containsKey("localNotifID"))
            {
                String strLocalNotifID = data.get("localNotifID");
                localNotifID = Integer.parseInt(strLocalNotifID);
            }

            // No ticker is taken from the message, so null is always passed on.
            String ticker = null;
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();

            Log.d(TAG, "From: " + from);
            Log.d(TAG, "Message: " + message);
            Log.d(TAG, "App Active: " + UnityApplication.isActivityVisible());

            AndroidUtils.showNotification(this, userInfo, ticker, title, message, localNotifID);
            sendNotificationToUnity(message);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "onMessageReceived Error", t);
        }
    }

    /**
     * Forwards the message body to Unity.
     *
     * @param body message body
     */
    private void sendNotificationToUnity(String body) {
        AndroidUtils.onMessage(body);
    }
}
