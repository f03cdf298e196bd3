package com.miramiracle.apps;

import android.content.Intent;
import android.os.Bundle;

import com.quadebex.otogi.AndroidStore;
import com.quadebex.otogi.AndroidStoreP99Impl;
import com.quadebex.otogi.ScreenRecorder.ScreenRecorder;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity the game runs in. It owns the app's screen recorder, which the game's scripts
 * reach through {@link #screenRecorder}, and hands every activity result on to the store or the
 * recorder that asked for it.
 */
public class UnityActivity extends UnityPlayerActivity {
    public ScreenRecorder screenRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenRecorder = new ScreenRecorder();
        screenRecorder.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnityApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UnityApplication.activityPaused();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AndroidStore.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == AndroidStoreP99Impl.P99_REQUEST_CODE) {
            AndroidStoreP99Impl.getInstance().handleActivityResult(requestCode, resultCode, data);
        } else {
            screenRecorder.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
