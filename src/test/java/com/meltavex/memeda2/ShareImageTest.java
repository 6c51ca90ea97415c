/*
 * Robolectric tests check that share images end up as real, decodable files.
 * RenrenSocialSDK.homeScreenCap composes a home image and a thumbnail from a photo in the app's
 * pictures folder. Methods.screenCap writes the Unity view at screen size, and getBitmapByPath
 * reads it back. The test class is itself the DownloadImageTask listener and collects each
 * downloaded bitmap, or null for a failed download. A loopback HttpServer on a free port serves a
 * small PNG and is stopped in finally.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.meltavex.memeda2.share.RenrenSocialSDK;
import com.meltavex.memeda2.share.ShareUtils;
import com.meltavex.memeda2.utils.DownloadImageTask;
import com.meltavex.memeda2.utils.Methods;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTest implements DownloadImageTask.DownloadListener {
    /**
     * Synchronized because onDownloadOver can run on a thread other than the one checking the
     * list.
     */
    private final List<Bitmap> downloads = Collections.synchronizedList(new ArrayList<Bitmap>());

    @Override
    public void onDownloadOver(Bitmap bitmap) {
        downloads.add(bitmap);
    }

    /** The image once fully written, or null. */
    private static BufferedImage read(File file) {
        try {
            return ImageIO.read(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** homeScreenCap writes the home share image at the photo's size and a thumb within 32 KB; screenCap writes the Unity view at screen size, which getBitmapByPath reads back. */
    @Test
    public void shareImagesAreWritten() throws Exception {
        MemedaMainActivity game = TestHost.launch();
        File dir = game.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Noise from a fixed seed compresses poorly and the same way on every run, so the 32 KB
        // limit really forces the thumb to be reduced.
        int[] noise = new int[300 * 300];
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            // The alpha byte is forced to full so every pixel is opaque.
            noise[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        FileOutputStream out = new FileOutputStream(new File(dir, "home.png"));
        Bitmap.createBitmap(noise, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        RenrenSocialSDK.homeScreenCap("home.png", "I scored 42");
        File thumb = new File(dir, ShareUtils.HOME_COMPOSE_THUMB_IMAGE_NAME);
        // Waits until the thumb decodes before reading the composed image, which must keep the
        // photo's 300x300 size.
        TestHost.idleUntil("the home share thumb", () -> read(thumb) != null);
        BufferedImage image = read(new File(dir, ShareUtils.HOME_COMPOSE_IMAGE_NAME));
        assertEquals(300, image.getWidth());
        assertEquals(300, image.getHeight());
        // 32768 bytes is the 32 KB limit.
        assertTrue(thumb.length() <= 32768);

        Methods.screenCap("unity.png");
        DisplayMetrics dm = game.getResources().getDisplayMetrics();
        BufferedImage cap = read(new File(dir, "unity.png"));
        assertEquals(dm.widthPixels, cap.getWidth());
        assertEquals(dm.heightPixels, cap.getHeight());
        // getBitmapByPath must return the capture at its stored width.
        assertEquals(dm.widthPixels, Methods.getBitmapByPath(game, new File(dir, "unity.png").getPath()).getWidth());
    }

    /** DownloadImageTask hands the downloaded bitmap to the listener; a missing image gives null. */
    @Test
    public void downloadedImageReachesListener() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", png);
        final byte[] body = png.toByteArray();
        // Port 0 picks a free port on loopback; the port actually bound is read back to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/head.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The content length is the exact PNG size, so the body is sent in full.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String root = "http://127.0.0.1:" + server.getAddress().getPort();
            new DownloadImageTask(this).execute(root + "/head.png");
            TestHost.idleUntil("the image", () -> downloads.size() == 1);
            assertEquals(7, downloads.get(0).getWidth());
            assertEquals(5, downloads.get(0).getHeight());
            // No context handles this path, so the server answers 404 and the listener must get
            // null.
            new DownloadImageTask(this).execute(root + "/missing.png");
            TestHost.idleUntil("the missing image", () -> downloads.size() == 2);
            assertNull(downloads.get(1));
        } finally {
            server.stop(0);
        }
    }
}
