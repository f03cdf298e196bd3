/*
 * Wraps the billing service's binder calls in a cycle of setup, purchase, query and consume,
 * reporting each outcome as an IabResult, passed to a listener or carried by an IabException.
 * startSetup has to succeed before the other calls, since they use the service binder and the
 * subscription flag that it sets. The purchase flow and the inventory query share one busy flag,
 * claimed by beginAsync and released by endAsync, so only one of them runs at a time. A purchase
 * stays busy until handleActivityResult gets its buy screen's result. A bought item whose
 * signature fails is still handed to the listener with an error code, while a held purchase that
 * fails is left out of the inventory.
 */
package com.quadebex.otogi.googlecode;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play store's in-app billing service (version 3): binds it, queries what it holds
 * and what it sells, launches its buy screen and consumes purchases. Every purchase that the store
 * hands back must be signed with the key given to the constructor, else it is refused.
 */
public class IabHelper {
    // Response codes of the Play billing service
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Play response code that this helper also reports when the service cannot be bound or its
     * binder comes back null.
     */
    private static final int BILLING_UNAVAILABLE = 3;

    // This helper's own error codes (as OnIabPurchaseFinishedHelper maps them)
    private static final int ERROR_REMOTE_CALL = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    /**
     * Reported both for a bought item that fails verification and for a held-purchase listing in
     * which any one entry fails.
     */
    private static final int ERROR_SIGNATURE = -1003;
    private static final int ERROR_SEND_INTENT = -1004;
    /**
     * Given when the buy screen returns RESULT_CANCELED.
     */
    private static final int ERROR_CANCELLED = -1005;
    private static final int ERROR_UNKNOWN_RESULT = -1006;
    private static final int ERROR_MISSING_TOKEN = -1007;
    /**
     * Given when a subscription purchase is asked for but setup found subscriptions unsupported.
     */
    private static final int ERROR_NO_SUBSCRIPTIONS = -1009;

    /**
     * Item-type strings sent to the service; each Purchase keeps the one it was bought or listed
     * under.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the service's bundles and of the buy screen's result
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Page token of getPurchases; a non-empty value means the store holds more purchases than this
     * page lists.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Billing API version passed on every service call, including the support checks in setup.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    /**
     * The constructor stores the application context rather than the one it is given; dispose sets
     * this to null.
     */
    private Context mContext;
    /**
     * Base64 X.509 public key, decoded afresh by isSignedByStore on each check; an empty key makes
     * every check fail.
     */
    private final String mStoreKey;
    private boolean mDebugLog;
    /**
     * Set only after both support checks return without a RemoteException; cleared by dispose.
     */
    private boolean mSetupDone;
    /**
     * Decides whether queries cover subscriptions and whether a subscription purchase may start.
     */
    private boolean mSubscriptionsSupported;
    /**
     * Once set, a late service connection and any pending query result are dropped.
     */
    private boolean mDisposed;

    /**
     * Read and written only inside synchronized methods, because a query's worker thread clears
     * it.
     */
    private boolean mAsyncRunning;
    /**
     * Name of the operation holding the busy flag, used in the exception's message; empty when
     * idle.
     */
    private String mRunningOperation = "";

    /**
     * Null until the service connects, and again after a disconnect or dispose; every call other
     * than startSetup needs it set.
     */
    private IInAppBillingService mService;
    /**
     * Kept so that dispose can unbind; null when binding failed.
     */
    private ServiceConnection mServiceConn;

    // The purchase whose buy screen is open
    private int mRequestCode;
    /**
     * Recorded at launch so that handleActivityResult builds the Purchase with the right item
     * type.
     */
    private String mBuyingItemType;
    /**
     * Non-null only while a buy screen is open; handleActivityResult uses it to tell whether a
     * result belongs to it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Called once for each launched purchase; the purchase is non-null on success and on a
     * signature failure, and null in every other case.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an operation is asked for while another asynchronous one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * ctx must not be null; only its application context is kept.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mStoreKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Synchronized because the flag is changed from the query's worker thread.
     */
    public synchronized boolean isAsyncInProgress() {
        return mAsyncRunning;
    }

    /** Binds the Play billing service; the listener learns whether in-app billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Binding the billing service.");
        // The connection callback finishes setup: Android calls it on the main thread after
        // bindService has returned, and it is the only place where mSetupDone becomes true.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                // asInterface gives null for a null binder; setup then fails with code 3.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE,
                            "No billing service to bind."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // Only in-app support decides success; a non-zero answer reaches the listener
                    // with that same code.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "The store does not support in-app billing."));
                        return;
                    }
                    // Subscription support is probed but never fails setup; any non-zero answer
                    // just leaves the flag false.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions supported: " + mSubscriptionsSupported);
                    // Set inside the try, so a RemoteException from either probe leaves setup
                    // undone.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(ERROR_REMOTE_CALL,
                            "The billing service failed during setup."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Billing is set up."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("The billing service went away.");
                // If onServiceConnected runs again later, the checks rerun and the listener is
                // called a second time.
                mService = null;
            }
        };

        // setPackage makes this an explicit intent, which bindService requires.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // bindService returns at once and the outcome arrives later through mServiceConn, so
            // the listener hears from that callback or from the failure branch below, not both.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE,
                    "No billing service to bind."));
        }
    }

    /** Unbinds the billing service; the helper is not to be used afterwards. */
    public void dispose() {
        logDebug("Unbinding the billing service.");
        mSetupDone = false;
        // Unbinds only if a bind was made; an earlier dispose leaves mContext null, so a second
        // dispose skips this.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        // Stops a pending query from calling back and a late connection from finishing setup.
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        // Dropping the listener makes handleActivityResult return false for a buy screen that is
        // still open.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Claims the busy flag first and throws IabAsyncInProgressException, before anything else
        // runs, if a query or another purchase holds it.
        beginAsync("purchase");
        // Checked after the flag is claimed, so the flag is released before the listener gets code
        // -1009.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            endAsync();
            listener.onIabPurchaseFinished(new IabResult(ERROR_NO_SUBSCRIPTIONS,
                    "The store does not support subscriptions."), null);
            return;
        }
        try {
            logDebug("Asking the store to sell " + sku + " (" + itemType + ")");
            // extraData goes to the store as the developer payload, which the purchase JSON later
            // carries as developerPayload.
            Bundle buyAnswer = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            // An answer with no RESPONSE_CODE counts as OK.
            int response = responseOf(buyAnswer);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "The store refused to sell the item."), null);
                return;
            }
            PendingIntent pendingIntent = buyAnswer.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen starts, since its result can only be matched against these
            // fields.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mBuyingItemType = itemType;
            // The busy flag stays claimed after this returns; handleActivityResult releases it
            // when the activity passes on the result with the same requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            endAsync();
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_SEND_INTENT, "The buy screen could not be started."), null);
        } catch (RemoteException e) {
            endAsync();
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE_CALL,
                    "The billing service failed to start the purchase."), null);
        }
    }

    /**
     * Takes the buy screen's result. Returns false when the result is not for the purchase that
     * this helper launched; else tells that purchase's listener how it ended and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both tests are needed: a listener is set only between a launch and its result, so after
        // dispose or a finished purchase every result is declined, even when the code matches.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener and the flag are released before the outcome is worked out, so the listener
        // may start a new purchase from its callback.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        endAsync();

        // With null data the response counts as OK, so RESULT_OK with no data ends in the
        // missing-data branch below with code -1002.
        int response = responseOf(data == null ? null : data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE,
                        "The buy screen gave no purchase data or signature."), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verification so the failure message can name the sku and the
                // listener can receive the purchase.
                purchase = new Purchase(mBuyingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "The purchase data is not JSON."), null);
                return true;
            }
            if (!isSignedByStore(purchaseData, signature)) {
                // The purchase is still handed over, but with code -1003, so isFailure is true for
                // it.
                listener.onIabPurchaseFinished(new IabResult(ERROR_SIGNATURE,
                        "The purchase of " + purchase.getSku() + " is not signed by the store."), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased."), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // The buy screen closed normally but reported a store error, and that error code is
            // passed on.
            listener.onIabPurchaseFinished(new IabResult(response, "The store could not sell the item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_CANCELLED, "The buyer closed the buy screen."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(ERROR_UNKNOWN_RESULT,
                    "The buy screen ended in an unknown way."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Only held purchases are queried, without product details.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * On a worker thread, asks the store for the purchases it holds and, when querySkuDetails is
     * set, the details of the given products; the listener is answered on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Bound to the main looper, so the listener runs on the main thread whichever thread calls
        // this.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Claimed on the caller's thread, so a busy helper throws here rather than on the worker
        // thread.
        beginAsync("query the store");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "The store was queried.");
                Inventory inventory = null;
                try {
                    // The blocking binder calls run on the worker thread; an IabException becomes
                    // the result, and the inventory stays null.
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Released on the worker before the post, so another query can already start when
                // the listener runs.
                endAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // After dispose the result is dropped and the listener never hears of the query.
                if (!mDisposed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    });
                }
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        try {
            Inventory inventory = new Inventory();
            // In-app items come first; if they fail, no subscription query is made.
            queryItemType(inventory, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
            // Without subscription support the inventory holds in-app items only.
            if (mSubscriptionsSupported) {
                queryItemType(inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
            }
            return inventory;
        } catch (RemoteException e) {
            // Binder and JSON failures become the helper's codes -1001 and -1002, which
            // queryInventoryAsync passes to the listener.
            throw new IabException(ERROR_REMOTE_CALL, "The billing service failed during the query.", e);
        } catch (JSONException e) {
            throw new IabException(ERROR_BAD_RESPONSE, "The store answered JSON that could not be read.", e);
        }
    }

    /** Adds the store's purchases of the item type and, when asked, the details of the given skus. */
    private void queryItemType(Inventory inventory, String itemType, boolean querySkuDetails, List<String> skus)
            throws IabException, RemoteException, JSONException {
        // Any non-OK code, including -1003 from a single unsigned entry, aborts the whole query,
        // so the listener gets a null inventory.
        int response = queryPurchases(inventory, itemType);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "The store did not list the " + itemType + " purchases it holds.");
        }
        if (querySkuDetails) {
            response = querySkuDetails(inventory, itemType, skus);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "The store did not give the details of the " + itemType + " products.");
            }
        }
    }

    /** Adds the store's verified purchases of the type to the inventory; -1003 when one does not verify. */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // Kept across pages, so an unsigned entry on any page changes the final code while later
        // pages are still read.
        boolean verificationFailed = false;
        String nextPageToken = null;
        // One getPurchases call per page: the first with a null token, each later one with the
        // token that the previous page returned.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, nextPageToken);
            int response = responseOf(owned);
            // A failing page ends the listing at once.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                return ERROR_BAD_RESPONSE;
            }
            // The two lists are paired by index, so the signature of entry i is
            // signatureList.get(i).
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (isSignedByStore(purchaseData, signature)) {
                    // Inventory keys purchases by sku, so a later entry with the same sku replaces
                    // an earlier one.
                    inventory.addPurchase(new Purchase(itemType, purchaseData, signature));
                } else {
                    logWarn("A held purchase is not signed by the store; it is left out.");
                    verificationFailed = true;
                }
            }
            nextPageToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(nextPageToken));
        return verificationFailed ? ERROR_SIGNATURE : BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        // With no skus given, no call is made and this item type counts as OK.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes only that list type.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = responseOf(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (detailsList == null) {
            return ERROR_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            // A details entry without productId throws JSONException, which becomes -1002 for the
            // whole query.
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Consumes the purchase at the store by its token, so that it can be bought again. */
    public void consume(Purchase purchase) throws IabException {
        // Blocking binder call on the caller's thread; it claims no busy flag, so it can run while
        // a query is in progress.
        String token = purchase.getToken();
        // A purchase whose JSON had no purchaseToken has an empty token and fails here with -1007
        // before the store is called.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(ERROR_MISSING_TOKEN, "No purchase token to consume " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            // Any non-zero store code is thrown as the result's response code.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "The store did not consume " + purchase.getSku());
            }
            logDebug("Consumed " + purchase.getSku());
        } catch (RemoteException e) {
            throw new IabException(ERROR_REMOTE_CALL, "The billing service failed to consume " + purchase.getSku(), e);
        }
    }

    /** True only when the signature is the store key's SHA1withRSA signature over the data. */
    private boolean isSignedByStore(String signedData, String signature) {
        // Missing input makes the check fail rather than throw.
        if (TextUtils.isEmpty(mStoreKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            logWarn("No key, data or signature to check.");
            return false;
        }
        try {
            // The key is decoded and built on every call; a malformed key ends in the catch below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mStoreKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the same string that the Purchase was parsed
            // from.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logWarn("The signature could not be checked: " + e);
            return false;
        }
    }

    /** The response code of a service bundle or a result's extras; absent means OK. */
    private static int responseOf(Bundle bundle) {
        // Any Number is accepted, so an Integer or a Long code both work; a null bundle, a missing
        // key or a non-number give 0.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The check and the set happen in one synchronized method, so two threads cannot both claim
     * the flag.
     */
    private synchronized void beginAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncRunning) {
            throw new IabAsyncInProgressException("Cannot " + operation + " while " + mRunningOperation + " is running.");
        }
        mRunningOperation = operation;
        mAsyncRunning = true;
        logDebug("Begin: " + operation);
    }

    /**
     * Also called from the query's worker thread; synchronized so that the main thread sees the
     * cleared flag.
     */
    private synchronized void endAsync() {
        logDebug("End: " + mRunningOperation);
        mRunningOperation = "";
        mAsyncRunning = false;
    }

    /**
     * Shown only after enableDebugLogging(true); logWarn always logs.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logWarn(String msg) {
        Log.w(TAG, msg);
    }
}
