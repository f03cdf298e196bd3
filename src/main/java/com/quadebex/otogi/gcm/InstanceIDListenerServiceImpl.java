/*
 * When the Instance ID service reports a token refresh, starts RegistrationIntentService so
 * registration runs again; the constructor only logs.
 */
package com.quadebex.otogi.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDListenerServiceImpl extends InstanceIDListenerService {

    private static final String TAG = "Otogi";

    public InstanceIDListenerServiceImpl() {
        super();

        Log.d(TAG, "InstanceIDListenerServiceImpl");

    }

    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh");

        // An explicit intent naming the service class, started from this service's own context.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
