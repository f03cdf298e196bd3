/*
 * Static helpers the native side offers the Unity game: relaying a push-notification token and
 * incoming messages to a named Unity object, checking Play Services, copying text to and from the
 * clipboard, and posting local notifications. The token is cached in static fields, so a token
 * that arrives before setUnityGoName is still delivered once the object name is set. The clipboard
 * manager is kept in a static field that copyTextToClipboard fills and getTextFromClipboard then
 * reads.
 */
package com.quadebex.otogi;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.util.Strings;
import com.google.firebase.iid.FirebaseInstanceId;
import com.miramiracle.apps.R;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import static com.quadebex.otogi.CallbackConstants.*;

public class AndroidUtils {

    public static final String TAG = "Otogi";

    /**
     * Unity object that token and message callbacks go to; while it is null, they are not sent.
     */
    private static String unityGoName;
    private static Map<String,Object> data;
    /**
     * Set once the cached token has been sent from setUnityGoName; it is never reset, so that path
     * sends at most once.
     */
    private static boolean tokenUploaded;

    private AndroidUtils(){

    }

    public static String getUnityGoName(){
        return unityGoName;
    }

    public static void setUnityGoName(String goName) {
        unityGoName = goName;
        // Delivers a token cached before the name was known. updatePNToken does not set
        // tokenUploaded, so a token it already sent directly is sent once more on the first call
        // here.
        if(data!=null && !tokenUploaded) {
            UnityPlayer.UnitySendMessage(unityGoName, ON_TOKEN_UPDATED, new JSONObject(data).toString());
            tokenUploaded = true;
        }
    }

    public static void unSetUnityGoName() {
        unityGoName = null;
    }

    public static void getPnToken() {
        updatePNToken(CLIENT_TYPE_ANDROID, FirebaseInstanceId.getInstance().getToken());
    }


    public static void updatePNToken(int clientType, String pnToken) {
        // Each call replaces the cached map, so the latest token is the one setUnityGoName would
        // send.
        data = new HashMap<String,Object>();
        data.put(CLIENT_TYPE,clientType);
        data.put(PN_TOKEN,pnToken);

        if(unityGoName != null) {
            UnityPlayer.UnitySendMessage(unityGoName, ON_TOKEN_UPDATED, new JSONObject(data).toString());
        }
    }


    public static void onMessage(String message) {
        if (message == null) {
            message = "";
        }
        // Messages that arrive while no object name is set are dropped, not cached like the token.
        if(unityGoName==null)return;
        UnityPlayer.UnitySendMessage(unityGoName, "OnMessageReceived", message);
    }

    /*
     * Checks to ensure that the Play Services are available on this device.
     */
    public static boolean checkPlayService(Object context) {
        // Only SUCCESS counts as available, and any other status gives false; context must be a
        // Context or the cast throws.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable((Context)context);
        return (status == ConnectionResult.SUCCESS);
    }

    /**
     * XORs each char with c, using only its low 16 bits; because XOR undoes itself, calling this
     * again with the same c returns the input.
     */
    static String stringTransform(String orgLk, int c) {
        char[] arr = orgLk.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            arr [i] = (char) ((int)arr [i] ^ c);
        }
        return String.valueOf(arr);
    }

    public static ClipboardManager clipboard;

    /**
     * The copy runs later on the UI thread, so this returns before the clip is set, and the
     * clipboard field may still be null right after.
     */
    public static void copyTextToClipboard(Activity activity,final String text) throws Exception{
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("data", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public static String getTextFromClipboard() {
        // With no clipboard yet, no clip or a clip that is not plain text, the result is the
        // literal text "null", not a null reference; otherwise only the first item's text is
        // returned.
        String returnValue = "null";

        if (clipboard != null && clipboard.hasPrimaryClip()) {
            if(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                returnValue = item.getText().toString();
            }
        }

        return returnValue;
    }






    /**
     * Posts one local notification whose tap opens an activity of this package for the action
     * package name + ".NOTIFICATION", carrying userInfo. Returns the id used, which is 0 when id
     * is null, even if posting failed.
     */
    public static int showNotification(Context ctx, String userInfo,
                                       String ticker, String title, String content, Integer id) {

        NotificationCompat.Builder builder;

        // From API 26 a notification needs a channel, whose id is taken from a string resource.
        if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.O){
            String channelId = ctx.getString(R.string.notification_channel_id);// The id of the channel.
            builder = new NotificationCompat.Builder(ctx,channelId);

        }else{
            builder = new NotificationCompat.Builder(ctx);
        }

        builder.setAutoCancel(true);
        // set the local notification packet with package name
        Intent intent = new Intent(ctx.getPackageName()+".NOTIFICATION");
        intent.setPackage(ctx.getPackageName());

        // intent to launch the activity according to builder handel
        if(!Strings.isEmptyOrWhitespace(userInfo)) {
            intent.putExtra("userInfo",userInfo);
        }

        // One pending intent per notification id, so each notification keeps its own user info.
        int nid = 0;
        if(id!=null){
            nid=id;
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same id.
        // Notifications with the same id, including every null id mapped to 0, therefore share the
        // latest userInfo and replace each other on screen.
        PendingIntent contentIntent=PendingIntent.getActivity(ctx, nid, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        if(!Strings.isEmptyOrWhitespace(ticker)){
            builder.setTicker(ticker);
        }else{
            Log.d(TAG,"ticker is not set in local notification");
        }

        if(!Strings.isEmptyOrWhitespace(title)){
            builder.setContentTitle(title);
        }else{
            Log.e(TAG,"title is not set in local notification");
        }

        if(!Strings.isEmptyOrWhitespace(content)){
            builder.setContentText(content);
            // The content stands in for a missing ticker.
            if(Strings.isEmptyOrWhitespace(ticker)){
                builder.setTicker(content);
            }

            NotificationCompat.BigTextStyle bigTextStyle =
                    new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(content);
            builder.setStyle(bigTextStyle);

        }else{
            Log.e(TAG,"content is not set in local notification");
        }

        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.ic_stat_ic_notification);
        builder.setLargeIcon(icon);

        // Looked up by name at run time; getIdentifier returns 0 when no such drawable exists.
        int smallIcon = ctx.getResources().getIdentifier("ic_stat_ic_notification_s","drawable",ctx.getPackageName());
        Log.e(TAG,"small icon " + smallIcon);
        builder.setSmallIcon(smallIcon);


        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(sound);

        // Times in milliseconds: start at once, vibrate 150, pause 200, vibrate 150.
        long[] vibrationPattern = {0,150,200,150};
        builder.setVibrate(vibrationPattern);

        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // A failure to post is printed and swallowed, and the id is still returned.
            nm.notify(nid, builder.build());
        }catch(Exception e) {
            e.printStackTrace();
        }

        return nid;
    }

    public static int showNotification(Context context, Bundle extras) {
        // alertTitle and alertBody become title and content, and any absent key becomes null.
        String userInfo = extras.containsKey("userInfo") ? extras.getString("userInfo") : null;
        String ticker = extras.containsKey("ticker") ? extras.getString("ticker") : null;
        String title = extras.containsKey("alertTitle") ? extras.getString("alertTitle") : null;
        String content = extras.containsKey("alertBody") ? extras.getString("alertBody") : null;
        // getInt is only called when the key is present, so a missing id stays null and becomes 0
        // downstream.
        Integer id = extras.containsKey("id") ? extras.getInt("id") : null;
        return showNotification(context, userInfo, ticker, title, content, id);
    }

}
