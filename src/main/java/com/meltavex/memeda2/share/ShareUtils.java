/*
 * Builds the home-screen share images. On the calling thread it renders a text overlay layout to a
 * bitmap. A background thread then draws that bitmap over a saved photo and writes two PNGs, a
 * full-size image and a thumbnail, into the app's external pictures directory. mergeImage composes
 * the two bitmaps, zoomImage shrinks each copy until its PNG encoding fits a byte limit, and
 * saveBitMap writes the file. Nothing is returned or signalled when the files are ready, so
 * readers must look for the fixed file names.
 */
package com.meltavex.memeda2.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.utils.ResourcesParser;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {

    /**
     * Fixed output names; each run overwrites the previous files.
     */
    public static final String HOME_COMPOSE_IMAGE_NAME = "home_share_image.png";
    public static final String HOME_COMPOSE_THUMB_IMAGE_NAME = "home_share_thumb_image.png";

    /**
     * Byte limits on the PNG encoding: 32768 bytes for the thumbnail and 10 MB for the full image.
     */
    private static final int LIMIT_WEB_IMAGE_SIZE = 1024 * 32;
    private static final int LIMIT_IMAGE_SIZE = 1024 * 1024 * 10;

    public static void composeHomeShareImage(final String homeImageName, String text) {

        // The layout and its text view are looked up by name, so share_logo must contain a view
        // named share_text.
        int id = ResourcesParser.getInstance(UnityPlayer.currentActivity).getLayoutId("share_logo");
        View contentView = LayoutInflater.from(UnityPlayer.currentActivity).inflate(id, null);
        int textId = ResourcesParser.getInstance(UnityPlayer.currentActivity).getControlId("share_text");
        TextView textView = (TextView) contentView.findViewById(textId);
        textView.setText(text);
        // The overlay is laid out at exactly the screen's pixel size and later drawn unscaled at
        // the photo's top-left corner.
        DisplayMetrics dm = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY);
        int heightMesureSpec = View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY);
        contentView.measure(widthMeasureSpec, heightMesureSpec);
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        contentView.buildDrawingCache();
        // Only this drawing-cache bitmap crosses to the worker thread; all view work stays on the
        // calling thread.
        final Bitmap logo = contentView.getDrawingCache();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The photo is read from the same directory saveBitMap writes to; if it is missing
                // or undecodable, mergeImage returns null and nothing is written.
                File file = new File(Memeda2Application.mApplication.getExternalFilesDir(Environment.DIRECTORY_PICTURES), homeImageName);
                Bitmap photo = BitmapFactory.decodeFile(file.getAbsolutePath());
                Bitmap shareImage = mergeImage(photo, logo);
                if (shareImage == null) {
                    return;
                }
                // Both sizes start from the same merged bitmap; when zoomImage scales, it creates
                // new bitmaps and leaves shareImage as it was.
                Bitmap sendImage = zoomImage(shareImage, false);
                Bitmap sendThumbImage = zoomImage(shareImage, true);
                saveBitMap(sendImage, HOME_COMPOSE_IMAGE_NAME);
                saveBitMap(sendThumbImage, HOME_COMPOSE_THUMB_IMAGE_NAME);
            }
        }).start();
    }

    /**
     * Returns null when the background is null, and a null logo yields a plain copy. The result
     * has the background's size, so any part of the logo beyond it is cut off.
     */
    private static Bitmap mergeImage(Bitmap bgp, Bitmap logo) {
        Bitmap res = null;
        if (bgp != null) {
            int width = bgp.getWidth();
            int height = bgp.getHeight();
            res = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(res);

            cv.drawBitmap(bgp, 0, 0, null);
            if (logo != null) {
                cv.drawBitmap(logo, 0, 0, null);
            }
            cv.save(Canvas.ALL_SAVE_FLAG);
            cv.restore();
        }
        return res;
    }

    /**
     * PNG is lossless and ignores the quality argument, so only scaling reduces the size. The
     * first pass scales each side by the square root of the byte ratio, because the encoded size
     * roughly follows pixel count. For example, a 131072-byte encoding against the 32768 limit
     * gives a rate of sqrt(0.25) = 0.5, which halves width and height. A bitmap already within the
     * limit is returned unchanged.
     */
    private static Bitmap zoomImage(Bitmap sendBitmap, boolean isThumb) {
        int maxSize = isThumb ? LIMIT_WEB_IMAGE_SIZE : LIMIT_IMAGE_SIZE;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sendBitmap.compress(Bitmap.CompressFormat.PNG, 85, baos);
        if (baos.toByteArray().length > maxSize) {
            float rate = (float) Math.sqrt((float) maxSize / baos.toByteArray().length);
            Matrix matrix = new Matrix();
            matrix.setScale(rate, rate);
            sendBitmap = Bitmap.createBitmap(sendBitmap, 0, 0, sendBitmap.getWidth(), sendBitmap.getHeight(), matrix, true);
            baos.reset();
            sendBitmap.compress(Bitmap.CompressFormat.PNG, 85, baos);
            // If the first estimate is still too large, each pass shrinks both sides to 0.9 and
            // re-encodes until the size fits.
            while (baos.toByteArray().length > maxSize) {
                System.out.println(baos.toByteArray().length);
                matrix.setScale(0.9f, 0.9f);
                sendBitmap = Bitmap.createBitmap(sendBitmap, 0, 0, sendBitmap.getWidth(), sendBitmap.getHeight(), matrix, true);
                baos.reset();
                sendBitmap.compress(Bitmap.CompressFormat.PNG, 85, baos);
            }
        }
        return sendBitmap;
    }

    /**
     * Writes the bitmap as PNG under bitName in the external pictures directory, replacing any
     * existing file. Open and write errors are printed, not thrown, and the stream is closed even
     * when compress fails and the flush is skipped.
     */
    public static void saveBitMap(Bitmap bitmap, String bitName) {
        File file = new File(Memeda2Application.mApplication.getExternalFilesDir(Environment.DIRECTORY_PICTURES), bitName);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut)) {
                    fOut.flush();
                }
            } finally {
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
