package com.quadebex.otogi.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.quadebex.otogi.AndroidUtils;

/**
 * Started when the push token is refreshed: gets the current token and hands it to the game.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "Otogi";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "RegistrationIntentService");
        AndroidUtils.getPnToken();
    }
}
