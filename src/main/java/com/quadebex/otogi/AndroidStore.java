/*
 * Provides a shared base for an in-app store bridge that reports results to a Unity game object as
 * JSON strings. registerForGooglePlay creates the shared static instance, and handleActivityResult
 * forwards activity results to it when it is the Google implementation. initialize must run before
 * messages can be delivered, because it stores the callback object name that every delivery needs
 * and the store type added to map-based messages. Subclasses implement the store operations and
 * report back through the sendUnityMessage overloads, which all end in the String-payload version.
 */
package com.quadebex.otogi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AndroidStore {
	// Our instance of the store front
	protected static AndroidStore mInstance;
	public static final String LOG_TAG = "Otogi";
	private static final String EMPTY_JSON = "{}";

	/**
	 * Off by default; once enableLogging sets it, nothing here clears it, and every log helper
	 * stays silent until then.
	 */
	private boolean mDebug;
	private Context mContext;
	private boolean mInitialized;
	private String mCallbackObjectName;
	private String mStoreFrontType;

	public static AndroidStore getInstance() { return mInstance; }

	public AndroidStore(Context context) {
		mContext = context;
	}
	
	public boolean hasSetUp() {
		return false;
	}
			
	public void initialize(String callbackObjectName,String storeFrontType ) {
		logDebug("initialize method called");
		this.mCallbackObjectName = callbackObjectName;
		this.mStoreFrontType = storeFrontType;
		mInitialized = true;
		logDebug("initialize method complete");
	}
	
	public void destroy () {
		logDebug("destroy method called");
		// Only the callback name is cleared, so later messages are logged as undeliverable instead
		// of sent, while isInitialized still returns true.
		mCallbackObjectName = null;
	}
	
	public void enableLogging () {
		mDebug = true;
	}
	
    public abstract void startup(String jsonString);
    
	/**
	 * The overloads without a payload pass null as the developer payload to the abstract versions.
	 */
	public void purchaseSubscription(final String storeId, final String itemSku, final Object activity) {
		purchaseSubscription(storeId, itemSku, activity, null);
	}

    public void purchase(final String storeId, final String itemSku, final Object activity) {
        purchase(storeId, itemSku, activity, null);
    }

	public abstract void fetchItemInfo(final String itemSkus);
	
	public abstract void closePurchase(final String itemType, final String receipt, final String purchaseData, final String signature);
	
	public abstract void restorePurchases();

	public abstract void purchase(final String storeId, String itemSku, Object activity, String developerPayload);
	
	public abstract void purchaseSubscription(String storeId, String itemSku, Object activity, String developerPayload);

	protected void sendUnityMessage(String methodName) {
		Map<String, String> responseMap = new HashMap<String, String>();
		sendUnityMessage(methodName, responseMap);
	}
	
	protected void sendUnityMessage(String methodName, String key, String value) {
		// Quote key and value so that special characters cannot break the JSON
		String  json =  "{" + JSONObject.quote(String.valueOf(key)) + " : " + JSONObject.quote(String.valueOf(value)) + "}";
		sendUnityMessage(methodName, json);
	}
	
	protected void sendUnityErrorMessage(String methodName, String errorCode, String message) {
		Map<String, String> responseMap = new HashMap<String, String>();
		responseMap.put("errorCode", errorCode);
		responseMap.put("errorMessage", message);
		sendUnityMessage(methodName, responseMap);
	}
	
	protected void sendUnityMessage(String methodName, Map<String, String> responseMap) {
		// Writes into the caller's map in place, overwriting any entries the caller put under
		// these two keys.
		responseMap.put("storeFrontType", mStoreFrontType);
		responseMap.put("storeFrontLibVersion", CallbackConstants.NATIVE_LIB_VERSION);
		JSONObject object = new JSONObject( responseMap ); 
		String json = object.toString();
		sendUnityMessage(methodName, json);
	}
	
	/**
	 * Every overload ends here; a null payload is sent as an empty JSON object.
	 */
	protected void sendUnityMessage(String methodName, String json) {
		if (json == null) {
	    	json = EMPTY_JSON;
	    }
		if (mCallbackObjectName == null) {
	    	// logError prints only when logging is enabled, so without enableLogging an
	    	// undelivered message leaves no trace.
	    	logError("No callback object name specified to send method: " + methodName);
	    } else {
	    	logDebug("Send " + methodName + " to " + mCallbackObjectName);
	    	UnityPlayer.UnitySendMessage(mCallbackObjectName, methodName, json);
	    }
	}
	
	protected void logDebug(String message) {
		if (mDebug) {
			Log.d(LOG_TAG, message);
		}
	}

	protected void logError(String message) {
		if (mDebug) {
			Log.e(LOG_TAG, message);
		}
	}
	
	protected void logWarn(String message) {
		if (mDebug) {
			Log.w(LOG_TAG, message);
		}
	}	
	
	protected void logError(String message, Throwable e) {
		if (mDebug) {
			Log.e(LOG_TAG, message, e);
		}
	}

	protected Context getContext() {
		return mContext;
	}

	protected boolean isInitialized() {
		return mInitialized;
	}

	protected boolean isDebug() {
		return mDebug;
	}

	/**
	 * Builds the Google Play implementation and makes it the shared instance, replacing any
	 * earlier one.
	 */
	public static void registerForGooglePlay(Context context) {
		// The key is assembled from parts and decoded before use
		String keyPart1 = "";
		String keyPart2 = "";
		String keyPart3 = "";
		String keyPart4 = "";
		String keyPart5 = "";
		StringBuilder builder = new StringBuilder();
		builder.append(keyPart1).append(keyPart2).append(keyPart3).append(keyPart4).append(keyPart5);
		String dKey = AndroidUtils.stringTransform(builder.toString(), 41);
		// The application context is stored rather than the given one, so the store keeps no
		// reference to a caller such as an activity.
		mInstance = new AndroidStoreGoogleImpl(context.getApplicationContext(), dKey);
	}

	/**
	 * Returns true only when a Google implementation exists and its handleResult returns true; the
	 * logs here use Log directly and ignore the debug flag.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		if (mInstance == null) {
			Log.w(LOG_TAG,"handleActivityResult called, but no instance yet exists");
		} else if (mInstance instanceof AndroidStoreGoogleImpl) {
			Log.d(LOG_TAG,"handleActivityResult called - passing to Google play for handling");
			result = ((AndroidStoreGoogleImpl) mInstance).handleResult(requestCode, resultCode, data);
		} else {
			Log.d(LOG_TAG,"handleActivityResult called - ignoring because Google Play not supported");
		}
		
		return result;
	}
}
