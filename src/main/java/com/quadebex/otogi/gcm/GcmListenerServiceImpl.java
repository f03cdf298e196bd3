/*
 * Receives push messages through the Google Cloud Messaging listener service, logs the sender and
 * the message text, and hands that text to AndroidUtils.onMessage.
 */
package com.quadebex.otogi.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.quadebex.otogi.AndroidUtils;

public class GcmListenerServiceImpl extends GcmListenerService {
    private static final String TAG = "Otogi";

    @Override
    public void onMessageReceived(String notificationFrom, Bundle notificationMessage) {
        // Bundle.getString returns null when the key is absent, and that null is passed on
        // unchanged.
        String message = notificationMessage.getString("message");
        Log.d(TAG, "From: " + notificationFrom);
        Log.d(TAG, "Message: " + message);


        sendNotificationToUnity(message);
    }

    private void sendNotificationToUnity(String message) {
        AndroidUtils.onMessage(message);
    }
}
