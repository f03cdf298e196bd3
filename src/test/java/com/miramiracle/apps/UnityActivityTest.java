/*
 * Drives UnityActivity under Robolectric and checks, through the messages UnityMessages reads back
 * from the log, that activity results reach the purchase and screen-recording handlers and that
 * the screen recorder records, saves and recovers. Each test starts from a cleared log and a newly
 * set-up activity whose recorder addresses the "Recorder" object. Recording begins with
 * startRecording, which opens the capture dialog. The test then feeds the dialog's answer back
 * through receiveResult, using acceptedCapture for a granted capture. Storage state, the media
 * store provider and the recorder's shadow are chosen before that answer is fed back.
 */
package com.miramiracle.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;

import com.quadebex.otogi.AndroidStoreP99Impl;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private ActivityController<UnityActivity> controller;
    private UnityActivity activity;

    @Before
    public void launch() {
        // Clearing first keeps log entries written before this launch out of the bodies lists
        // asserted below.
        UnityMessages.clear();
        controller = Robolectric.buildActivity(UnityActivity.class).setup();
        activity = controller.get();
        // Sets the game object name the recorder sends to; its messages then show in the log under
        // each method name.
        activity.screenRecorder.setUnityGoName("Recorder");
    }

    /** The capture dialog that startRecording opens. */
    private Intent startRecording() {
        activity.screenRecorder.startRecording();
        // Idling the main looper runs whatever startRecording posted, so the dialog has been
        // started before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // 101 is the request code that the activity's onActivityResult routes to the recorder, so
        // a result fed back with this intent reaches the capture handler.
        assertEquals(101, dialog.requestCode);
        return dialog.intent;
    }

    /** What the system's capture dialog hands back when the user accepts: a media projection token. */
    private static Intent acceptedCapture() throws Exception {
        // The projection interface is loaded by name because it is not part of the public SDK. The
        // proxy answers asBinder with the token, boolean methods with true, int methods with 0,
        // and every other method with null.
        Class<?> projectionType = Class.forName("android.media.projection.IMediaProjection");
        Binder token = new Binder();
        Object projection = Proxy.newProxyInstance(projectionType.getClassLoader(), new Class<?>[] {projectionType},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        // Attaching the proxy lets queryLocalInterface on the token return it, so code that turns
        // the binder back into a projection gets the proxy in-process.
        token.attachInterface((IInterface) projection, projectionType.getName());
        Bundle extras = new Bundle();
        // This is the extra that the platform's media projection manager reads from the capture
        // dialog's result intent.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The device's media store, in place of Robolectric's, which refuses the file path that a legacy app gives. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id is the list size after adding, so the first insert returns id 1, the second
            // id 2, in insert order.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Checks whether any display known to the display manager is named "MainScreen"; the tests
     * read its presence as recording under way and its absence as recording stopped.
     */
    private boolean recordingDisplayShown() {
        for (Display display : ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if (display.getName().equals("MainScreen")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void activityResultsReachTheirHandlersAndVisibilityIsTracked() {
        assertTrue(UnityApplication.isActivityVisible());
        AndroidStoreP99Impl p99 = AndroidStoreP99Impl.getInstance();
        p99.initialize("Store", "P99");
        p99.purchase("gem_pack", "{}", activity, "{\"TRANS_ID\":\"T-9\"}");

        // The first activity started for a result is the P99 payment screen; cancelling it must
        // give exactly one OnPurchaseCancelled.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, UnityMessages.bodies("OnPurchaseCancelled").size());
        shadowOf(activity).receiveResult(startRecording(), Activity.RESULT_CANCELED, null);
        // Request code 5 matches no handler, so the activity reports it as "Unknown request
        // code:5" after the denied capture message.
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Screen Cast Permission Denied", "Unknown request code:5"),
                UnityMessages.bodies("OnAndroidActivityError"));
        // Opening the dialog again checks that a refused capture leaves the recorder able to start
        // over with request code 101.
        startRecording();

        // Pausing takes the activity out of the resumed state, and the application's visibility
        // flag follows it.
        controller.pause();
        assertFalse(UnityApplication.isActivityVisible());
    }

    @Test
    public void recorderRecordsTheScreenIntoTheCameraFolderAndSavesIt() throws Exception {
        assertEquals(Collections.singletonList("35"), UnityMessages.bodies("OnAndroidVersionOK"));
        // At launch the activity reports a version and asks for storage-write and audio-record
        // permissions, in that order.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // With storage mounted, accepting the capture makes the recorder report its save folder
        // under DCIM/Camera through OnAndroidSave and show the "MainScreen" display.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(activity).receiveResult(startRecording(), Activity.RESULT_OK, acceptedCapture());
        String folder = UnityMessages.bodies("OnAndroidSave").get(0);
        assertTrue(folder.endsWith("/DCIM/Camera/"));
        assertTrue(recordingDisplayShown());

        activity.screenRecorder.stopRecording();
        // Idling lets whatever stopRecording posted run before the display list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recordingDisplayShown());

        // Registering MediaStoreStandIn under the media store authority makes saveRecording's
        // insert land in its list, where the row can be read back.
        MediaStoreStandIn mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
        activity.screenRecorder.saveRecording();
        String path = mediaStore.inserted.get(0).getAsString(MediaStore.Video.Media.DATA);
        // The saved path must be the reported folder followed by digits and ".mp4", e.g. folder +
        // "123.mp4".
        assertTrue(path.matches(Pattern.quote(folder) + "\\d+\\.mp4"));
        assertEquals("video/mp4", mediaStore.inserted.get(0).getAsString(MediaStore.Video.Media.MIME_TYPE));

        // openAlbum must start an ACTION_PICK on the external video collection.
        activity.screenRecorder.openAlbum();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, album.getData());
        startRecording();
    }

    /** A device's recorder: prepare fails while the save folder is missing, and stop fails when no frame was recorded. */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static so a test can switch it without a handle on the shadow instance that Robolectric
         * creates for each MediaRecorder.
         */
        static boolean folderMissing;

        @Implementation
        @Override
        protected void prepare() {
            if (folderMissing) {
                // Throws the checked IOException from a method that declares none; see fail.
                DeviceMediaRecorder.<RuntimeException>fail(new IOException("No such file or directory"));
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            // Stop throws on every call, so each stopRecording in a test using this shadow takes
            // the recorder's failed-stop path.
            throw new RuntimeException("stop failed.");
        }

        /**
         * The type argument chosen by the caller, here RuntimeException, makes the compiler treat
         * the throw as unchecked; the cast is erased at run time, so the original IOException is
         * what propagates.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void fail(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void recorderRecoversWhenPrepareOrStopFails() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceMediaRecorder.folderMissing = true;
        shadowOf(activity).receiveResult(startRecording(), Activity.RESULT_OK, acceptedCapture());
        // With the folder missing, prepare fails, the recorder reports the IOException's message
        // as OnAndroidActivityError, and no recording display appears.
        assertEquals(Collections.singletonList("No such file or directory"), UnityMessages.bodies("OnAndroidActivityError"));
        assertFalse(recordingDisplayShown());

        DeviceMediaRecorder.folderMissing = false;
        // Once prepare succeeds, recording starts; the failing stop must still remove the display
        // and leave a new dialog possible.
        shadowOf(activity).receiveResult(startRecording(), Activity.RESULT_OK, acceptedCapture());
        assertTrue(recordingDisplayShown());
        activity.screenRecorder.stopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recordingDisplayShown());
        startRecording();
    }

    @Test
    public void withoutStorageTheRecorderSaysSo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(activity).receiveResult(startRecording(), Activity.RESULT_OK, acceptedCapture());
        // With storage removed, accepting the capture makes OnAndroidSave carry "no sd card"
        // instead of a folder.
        assertEquals(Collections.singletonList("no sd card"), UnityMessages.bodies("OnAndroidSave"));
    }
}
