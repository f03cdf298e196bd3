/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask. Alipay's payment service (its servers
 * and app) is not rebuilt here: every payment ends unpaid, as when the payer cancels (status 6001),
 * answered in the SDK's result format.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static final String CANCELLED = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + CANCELLED + "};memo={The payer cancelled the payment.};result={}";
    }
}
