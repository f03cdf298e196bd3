package com.quadebex.otogi.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.quadebex.otogi.AndroidUtils;
import com.quadebex.otogi.CallbackConstants;

public class InstanceIDListenerServiceImpl extends FirebaseInstanceIdService {

    private static final String TAG = "Otogi";

    public InstanceIDListenerServiceImpl() {
        Log.d(TAG, "InstanceIDListenerServiceImpl");
    }

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Runs whenever Firebase issues a new token. The token is read back from
        // FirebaseInstanceId instead of being passed in.
        Log.d(TAG, "onTokenRefresh");
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Hands the new FCM InstanceID token to the app.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        AndroidUtils.updatePNToken(CallbackConstants.CLIENT_TYPE_ANDROID, token);
    }
}
