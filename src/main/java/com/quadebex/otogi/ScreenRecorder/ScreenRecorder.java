/*
 * Records the device screen and microphone to an MP4 file and reports progress to a Unity
 * GameObject through UnitySendMessage. onCreate must run first: it builds the MediaRecorder, reads
 * the display metrics and asks for storage and audio permissions. startRecording and stopRecording
 * only post messages to mHandler. A start request opens the system capture prompt, and
 * handleActivityResult turns a granted projection into a configured recorder that a virtual
 * display mirrors the screen into. After a stop, saveRecording registers the last file with
 * MediaStore. isRecording, videoName and the recorder, projection and display fields are shared
 * across these steps.
 */
package com.quadebex.otogi.ScreenRecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.miramiracle.apps.UnityActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScreenRecorder {
    /**
     * Message codes for mHandler: SHOW starts a capture and CANCEL tears it down.
     */
    private static final int CANCEL = 2;
    private static final int SHOW = 1;
    /**
     * Static, so every instance sends its Unity callbacks to the same GameObject name; it is null
     * until setUnityGoName runs.
     */
    private static String unityGoName;

    /**
     * RECORD_REQUEST_CODE is matched in handleActivityResult to recognise the capture prompt's
     * result; STORAGE_REQUEST_CODE tags the permission request made in onCreate.
     */
    private static final int RECORD_REQUEST_CODE = 101;
    private static final int STORAGE_REQUEST_CODE = 102;

    /**
     * File name of the latest recording, set by initRecorder and read by saveRecording.
     */
    private String videoName;

    private UnityActivity mainActivity;

    /**
     * Blocks a second start while one is active and a stop while idle; it turns true as soon as
     * the capture prompt is launched, before the user answers.
     */
    private boolean isRecording;

    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;

    private VirtualDisplay virtualDisplay;
    private DisplayMetrics metrics;
    private MediaRecorder mediaRecorder;

    private int screenDpi;
    private int screenHeight;
    private int screenWidth;

    /**
     * Start and stop run here when the posted message is handled, so the public calls that post
     * them return at once.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            switch (msg.what) {
                case SHOW:
                    if (!isRecording) {
                        startScreenCapture();
                        // Set before the user answers the prompt, so a repeated start is ignored
                        // while it is open; a denial in handleActivityResult sets it back to
                        // false.
                        isRecording = true;
                    }
                    break;
                case CANCEL:
                    if (isRecording) {
                        // The recorder stops before the projection and display are torn down. stop
                        // throws when nothing was recorded; that is logged, and the recorder,
                        // projection and display are still released and recording marked as stopped.
                        try {
                            Log.d("Otogi", "mediaRecorder stop");
                            mediaRecorder.stop();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        // reset returns the recorder to its idle state, so initRecorder can
                        // configure it again for the next recording.
                        mediaRecorder.reset();

                        if (mediaProjection != null) {
                            mediaProjection.stop();
                        }
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                        }
                        isRecording = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void setUnityGoName(String goname) {
        unityGoName = goname;

        // Screen capture needs MediaProjection, available from Lollipop on, so Unity learns which
        // case applies; the SDK level is sent as text, for example "21".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Check Android Version
            UnityPlayer.UnitySendMessage(unityGoName, "OnAndroidVersionError", "" + Build.VERSION.SDK_INT);
        } else {
            UnityPlayer.UnitySendMessage(unityGoName, "OnAndroidVersionOK", "" + Build.VERSION.SDK_INT);
        }
    }

    public void unSetUnityGoName() {
        unityGoName = null;
    }

    public void onCreate(UnityActivity activity) {
        mainActivity = activity;
        // One recorder is reused for every recording; most methods read mainActivity or
        // mediaRecorder, so this must run before them.
        mediaRecorder = new MediaRecorder();

        metrics = new DisplayMetrics();
        // metrics keeps the real display size and density, later copied into the recording
        // settings by handleActivityResult.
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        List<String> missingPermissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check Camera Roll
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Check Record Audio
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        // One request for both: Android drops a second request while the first is still shown.
        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(mainActivity, missingPermissions.toArray(new String[0]), STORAGE_REQUEST_CODE);
        }
    }

    public void stopRecording() {
        mHandler.sendEmptyMessage(CANCEL);
    }

    public void startRecording() {
        mHandler.sendEmptyMessage(SHOW);
    }

    public void saveRecording() {
        // Joins the current save directory with the videoName from the last initRecorder call, so
        // it refers to the most recent recording; getSaveDirectory also sends OnAndroidSave to
        // Unity again.
        insertVideoToMediaStore(getSaveDirectory() + videoName);
    }


    private void startScreenCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaProjectionManager = (MediaProjectionManager) mainActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
            // The answer comes back to the host activity with RECORD_REQUEST_CODE and is handled
            // by handleActivityResult.
            mainActivity.startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
        }
    }

    public void setConfig(int width, int height, int dpi) {
        screenWidth = width;
        screenHeight = height;
        screenDpi = dpi;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Otogi", "screen recorder handleActivityResult");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        switch (requestCode) {
            case RECORD_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    // data is the prompt's result Intent; the projection made from it is what
                    // createVirtualDisplay draws from.
                    mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);

                    // Records at the full display resolution: a 1080 by 1920 screen at 420 dpi
                    // gives a 1080 by 1920 video with a 420 dpi virtual display.
                    setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
                    startRecord();
                } else {
                    Log.d("Otogi", "Screen Cast Permission Denied");
                    isRecording = false;
                    // Unity is told through OnAndroidActivityError with a fixed text.
                    UnityPlayer.UnitySendMessage(unityGoName, "OnAndroidActivityError", "Screen Cast Permission Denied");
                }
                break;
            }

            default: {
                Log.d("Otogi", "Unknown request code:" + requestCode);
                UnityPlayer.UnitySendMessage(unityGoName, "OnAndroidActivityError", "Unknown request code:" + requestCode);
            }
        }
    }

    /**
     * Order matters. prepare must finish before getSurface is read for the virtual display, and
     * start comes only after frames have a target. Returns false, and stops recording, when the
     * recorder cannot be prepared.
     */
    public boolean startRecord() {
        // A failed setup posts CANCEL; isRecording is already true, so the handler resets the
        // recorder and releases the projection.
        if (!initRecorder()) {
            stopRecording();
            return false;
        }
        createVirtualDisplay();

        mediaRecorder.start();
        return true;
    }

    private void createVirtualDisplay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // Mirrors the screen into the recorder's input surface at the size and density set by
        // setConfig.
        // Android 14 and later refuse a capture whose projection has no callback.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // AUTO_MIRROR shows the default display's content on this virtual display, so nothing has
        // to be drawn to it by the app.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", screenWidth, screenHeight, screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);

    }

    private boolean initRecorder() {
        // MediaRecorder needs its sources set before the output format, and the format before the
        // file, size and encoder settings; calling them in another order throws
        // IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // Names the file after the clock in milliseconds, so a reading of 123456 gives 123456.mp4;
        // videoName changes even when the directory check below fails.
        videoName = System.currentTimeMillis() + ".mp4";
        String saveDirectory = getSaveDirectory();
        if (saveDirectory == null) {
            return false;
        }
        mediaRecorder.setOutputFile(saveDirectory + videoName);

        mediaRecorder.setVideoSize(screenWidth, screenHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 5 * 1024 * 1024 = 5,242,880 bits per second, at 30 frames per second.
        mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        mediaRecorder.setVideoFrameRate(30);

        try {
            Log.d("Otogi", "mediaRecorder prepare");
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // Unity receives the exception message as the error text.
            UnityPlayer.UnitySendMessage(unityGoName, "OnAndroidActivityError", e.getMessage());
            return false;
        }
        return true;
    }

    public String getSaveDirectory() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // External storage root plus /DCIM/Camera/, with a trailing separator so callers can
            // append a bare file name.
            String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;

            // Sent on every call, including from saveRecording, before the folder is checked.
            UnityPlayer.UnitySendMessage(unityGoName, "OnAndroidSave", rootDir);

            File folder = new File(rootDir);
            boolean success = true;
            if (!folder.exists()) {
                // mkdirs also creates missing parent folders; null comes back only when the folder
                // was absent and could not be made.
                success = folder.mkdirs();
            }
            if (success) {
                return rootDir;
            } else {
                return null;
            }

        } else {
            UnityPlayer.UnitySendMessage(unityGoName, "OnAndroidSave", "no sd card");
            return null;

        }
    }

    public void insertVideoToMediaStore(String path) {
        ContentValues values = new ContentValues();
        // The file is registered by its absolute path under DATA, so the gallery collection lists
        // it.
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

        mainActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    public void openAlbum() {
        // ACTION_PICK on the video collection opens a picker over MediaStore videos, including
        // those added by insertVideoToMediaStore.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        mainActivity.startActivity(intent);
    }

}
