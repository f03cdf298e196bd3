/*
 * Stand-in for P99's payment screen, com.p99apy.appjar.LibraryActivity. P99's payment service is
 * not rebuilt here: the screen closes at once without a result, so every payment ends unpaid.
 */
package com.p99apy.appjar;

import android.app.Activity;
import android.os.Bundle;

public class LibraryActivity extends Activity {
    /** Where P99 sends the payer after paying; set by the caller before it starts this screen. */
    public static String _RETURNURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
