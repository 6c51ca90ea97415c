/*
 * Robolectric tests follow the photo flows that Unity starts on MemedaMainActivity. An album pick
 * or a camera capture leads to a crop activity. The cropped bitmap is then saved as FILE_NAME
 * under the app's external files folder, and that name is sent to the Unity object and method
 * given at the start. Each step takes the next started activity-for-result from the activity's
 * shadow and feeds it a result, so the order pick or capture, crop, save has to hold. The camera
 * test registers MediaScanner for the media authority, and tearDown removes the head file and its
 * empty parent folders after every test.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * The absolute location where the tests expect the saved head image; tearDown and the size
     * checks both use it.
     */
    private static final File HEAD = new File("/mnt/sdcard/Android/data/com.meltavex.memeda2/files",
            MemedaMainActivity.FILE_NAME);

    /** The device's media provider, which scans a camera intent's file output; the host has none. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any method name and arguments with the same media URI under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The other operations give empty answers.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        // Deletes the head file, then each parent up to but not including /mnt/sdcard. delete
        // fails without throwing on a non-empty folder, so folders that still hold other files
        // survive. This also removes the folder the third test creates.
        for (File f = HEAD; f != null && !f.getPath().equals("/mnt/sdcard"); f = f.getParentFile()) {
            f.delete();
        }
    }

    /** Answers the crop that the last result started with a 300x300 bitmap. */
    private static void crop(ShadowActivity shadow, Uri expected) {
        // Takes the next started activity-for-result, which must be the crop that followed the
        // previous result.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // 80002 is the request code the crop must be started with, so its answer comes back to the
        // activity under that code.
        assertEquals(80002, crop.requestCode);
        assertEquals(expected, crop.intent.getData());
        // The cropped image is returned as a bitmap in the "data" extra; the third test shows that
        // an answer without it saves nothing.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
    }

    /** Album pick -> crop -> user_head.png written and its name sent to Unity; a cancelled pick stops. */
    @Test
    public void loadPhotoCropsAndSavesHead() {
        MemedaMainActivity game = TestHost.launch();
        ShadowActivity shadow = shadowOf(game);
        game.unityLoadPhoto("Head", "OnPhoto");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A cancelled pick must not start the crop, so nothing else is queued.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());

        game.unityLoadPhoto("Head", "OnPhoto");
        pick = shadow.getNextStartedActivityForResult();
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // The chosen URI must reach the crop unchanged, which crop checks against expected.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        crop(shadow, chosen);
        assertEquals(MemedaMainActivity.FILE_NAME, TestHost.lastUnityMessage("Head", "OnPhoto"));
        // A non-empty file shows the bitmap was written, not just the name sent.
        assertTrue(HEAD.length() > 0);
    }

    /** Camera capture into temp.jpg -> crop of that file -> head saved and sent to Unity; a cancelled capture stops. */
    @Test
    public void takePhotoCropsAndSavesHead() {
        // Registered before launch so the media authority resolves to MediaScanner while the
        // capture is handled.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        MemedaMainActivity game = TestHost.launch();
        ShadowActivity shadow = shadowOf(game);
        game.unityTakePhoto("Head", "OnTaken");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());

        game.unityTakePhoto("Head", "OnTaken");
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // 80003 is the request code the capture must use.
        assertEquals(80003, capture.requestCode);
        // The capture answers with no intent, so the crop has to be started on temp.jpg in
        // external storage as a file URI.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop(shadow, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
        assertEquals(MemedaMainActivity.FILE_NAME, TestHost.lastUnityMessage("Head", "OnTaken"));
        assertTrue(HEAD.length() > 0);
    }

    /** A crop that returns no bitmap, or a head file that can't be opened, saves nothing and tells Unity nothing. */
    @Test
    public void cropWithoutBitmapOrHeadFileSendsNothing() {
        MemedaMainActivity game = TestHost.launch();
        ShadowActivity shadow = shadowOf(game);
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        game.unityLoadPhoto("Head", "OnPhoto");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // This crop answer has an extra but no "data" bitmap.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("outputX", 300));
        // mkdirs returning true also proves the crop answer just before wrote no head file.
        assertTrue(HEAD.mkdirs()); // a folder where the head file would go
        game.unityLoadPhoto("Head", "OnPhoto");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(chosen));
        crop(shadow, chosen);
        // Neither the crop without a bitmap nor the save blocked by the folder sends a message to
        // Head.OnPhoto.
        assertNull(TestHost.lastUnityMessage("Head", "OnPhoto"));
    }
}
