/*
 * Static helpers for an Android app hosted in a Unity player: reading streams and bitmaps into
 * bytes, querying app and device state (foreground, network, installed packages, manifest
 * meta-data, version), loading a bitmap from a path whose prefix selects its source, and capturing
 * the Unity view to a file. Several methods read the application held in
 * Memeda2Application.mApplication, and others use UnityPlayer.currentActivity, so those can only
 * run once these are set.
 */
package com.meltavex.memeda2.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.MemedaMainActivity;
import com.meltavex.memeda2.share.ShareUtils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 方法集合类
 */
public class Methods {

    /**
     * Copies the stream into memory in 100 KB chunks and returns the bytes. It returns null for a
     * null stream, or if reading throws or runs out of memory. A non-null stream is always closed
     * here, so callers must not reuse it.
     */
    public static byte[] toByteArray(InputStream is) {
        byte[] imageData = null;
        if (is == null) {
            return imageData;
        }
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 100];  // 每次读取100K
            int read;
            // read returns -1 only at end of stream, and only `read` bytes are written because
            // chunks can be partial; a 250 KB stream might arrive as 100, 100 and 50.
            while (-1 != (read = is.read(buffer))) {
                bos.write(buffer, 0, read);
            }
            imageData = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
            closeQuietly(bos);
        }
        return imageData;
    }

    /**
     * 关闭输入流
     */
    public static void closeQuietly(InputStream is) {
        // A null stream does nothing and any exception from close is discarded, so this can sit in
        // a finally block without hiding the first error.
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 关闭输出流
     */
    public static void closeQuietly(OutputStream os) {
        // Same contract as the InputStream overload: a null stream does nothing and close failures
        // are swallowed.
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 应用程序运行在前台的就是true，否则为false
     * @param context 上下文
     */
    public static boolean isAppOnForceground(Context context) {
        // Counts only a process whose name equals the package name exactly, so a process running
        // under a different name never makes this true. A match must also report
        // IMPORTANCE_FOREGROUND.
        boolean isForegroundAPP = false;
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runProcessList = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which leaves the result false.
        if (runProcessList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : runProcessList) {
                if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForegroundAPP = true;
                    break;
                }
            }
        }
        return isForegroundAPP;
    }

    /**
     * 判断网络是否可用
     * @param context 上下文
     */
    public static boolean isNetworkAvailable(Context context) {
        // No active network gives a null NetworkInfo and a false result. Otherwise the answer is
        // the active network's isAvailable flag.
        ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前时间
     */
    public static String getCurrentTime() {
        // Gives 24-hour wall-clock time in the default time zone, for example 14:05:09. A new
        // formatter per call means no SimpleDateFormat instance is shared between threads.
        Date nowTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(nowTime);
    }

    // 获取fromid
    public static int getFromId() {
        // Reads the integer meta-data key from_id on the application entry of the manifest. It
        // falls back to 0 when the key is absent or the package lookup fails.
        int from_id = 0;
        PackageManager packageManager = Memeda2Application.mApplication.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(Memeda2Application.mApplication.getPackageName(),
                PackageManager.GET_META_DATA);
            if (info != null) {
                from_id = info.metaData.getInt("from_id", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return from_id;
    }

    // 获取bitmap
    public static Bitmap getBitmapByPath(Context context, String path) {
        // The path prefix chooses the source. An empty path logs and returns null, and http/https
        // paths also return null because they are not loaded here. A path starting with res loads
        // a drawable by name, and one starting with assets/ opens an asset. Anything else is read
        // as a file path.
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(path)) {
            Log.d("Methods", "### 请检查图片路径 " + path);
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            // 网络图片不处理
        } else if (path.startsWith("res")) {
            // For "res/icon.png", segments[1] is "icon.png" and the drawable name becomes "icon". Only
            // the second path segment is used. A name without an extension leaves the bitmap null.
            String[] segments = path.split("/");
            String fileName = segments[1];
            if (!TextUtils.isEmpty(fileName)) {
                int index = fileName.indexOf(".");
                if (index > 0) {
                    String name = fileName.substring(0, index);
                    // getResourceId throws when the drawable name is unknown, so that case raises
                    // an exception from here instead of returning null.
                    int id = getResourceId(context, name);
                    Drawable drawable = context.getResources().getDrawable(id);
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }
        } else if (path.startsWith("assets/")) {
            // Assets are opened through the current Unity activity, not the passed context. Only
            // segments[1] is opened, so assets/a.png opens a.png.
            AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
            InputStream is = null;
            String[] segments = path.split("/");
            String fileName = segments[1];
            if (!TextUtils.isEmpty(fileName)) {
                try {
                    is = assetManager.open(fileName);
                    // decodeStream returns null when the bytes are not a decodable image, so the
                    // result can still be null without an exception.
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the asset stream whether decoding succeeded or threw.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            File file = new File(path);
            // A missing file leaves the bitmap null and only logs.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                Log.d("Methods", "get share bitmap");
            }
        }
        return bitmap;
    }

    /**
     * Looks up a drawable by name in the app's own package. getIdentifier reports an unknown name
     * as 0, which becomes a RuntimeException, so callers never receive an unusable id.
     */
    private static int getResourceId(Context context, String name) {
        Resources resources = context.getResources();
        String pkgName = context.getPackageName();
        int id = resources.getIdentifier(name, "drawable", pkgName);
        if (id <= 0) {
            throw new RuntimeException("获取资源失败");
        }
        return id;
    }

    // 获取版本号
    public static String getVersion() {
        // Returns the installed versionName. Any exception during the lookup falls back to the
        // fixed string v1.0.0.
        try {
            PackageManager manager = Memeda2Application.mApplication.getPackageManager();
            PackageInfo info = manager.getPackageInfo(Memeda2Application.mApplication.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "v1.0.0";
    }

    /**
     * 判断应用是否安装
     *
     * @param packageName 包名
     * @return true 安装，false 未安装
     */
    public static boolean isAppInstalled(String packageName){
        // Only whether the lookup throws matters, and the returned PackageInfo is discarded.
        final PackageManager packageManager = Memeda2Application.mApplication.getPackageManager();// 获取packagemanager
        boolean isInstalled = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES); // 若未安装该App，会在这里抛出异常
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;

    }

    //输入参数 bmp是要转换的bitmap ， needRecycle是否要释放传入的bitmap

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        //首先定义一个字节数组
        byte[] result = null;

        // Crops the top-left square whose side is the shorter edge and redraws it into RGB_565,
        // which drops alpha. It then JPEG-encodes the result at quality 100. For 720x1280 this
        // keeps the top 720x720. Any exception returns null.
        try {
            //新建一个字节数组输出流
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int w,h;
            // Picks the shorter side for both dimensions, so the output is always square.
            if (bmp.getHeight()>bmp.getWidth()){
                w=bmp.getWidth();
                h=bmp.getWidth();
            }else{
                w=bmp.getHeight();
                h=bmp.getHeight();
            }

            Bitmap outBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(outBitmap);

            // Source and destination rects are equal, so pixels copy 1:1 with no scaling.
            canvas.drawBitmap(bmp, new Rect(0, 0, w, h), new Rect(0, 0, w, h), null);
            // Recycling must come after drawBitmap, which reads the input's pixels. Once recycled,
            // the caller must not touch bmp again.
            if (needRecycle) {
                bmp.recycle();
            }
            outBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            // The output is recycled only after compress has read it.
            outBitmap.recycle(); //后释放bitmap
            result = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            result = null;
        }
        return result;    //最后返回字节数组

    }

    /**
     * Measures and lays out the Unity view at full display size, takes its drawing cache and
     * passes it to ShareUtils.saveBitMap with the target path. The current activity must be a
     * MemedaMainActivity for the cast to succeed.
     */
    public static void screenCap(String path) {
        View view = ((MemedaMainActivity) UnityPlayer.currentActivity).getUnityView();
        //测量使得view指定大小
        DisplayMetrics dm = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // EXACTLY specs force the measured size to the display pixels, for example 1080x1920,
        // whatever the view would choose.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY);
        view.measure(widthMeasureSpec, heightMeasureSpec);

        //调用layout方法布局后，可以得到view的尺寸大小
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The cache must be built after layout so it holds the freshly sized view.
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        //保存到本地
        ShareUtils.saveBitMap(bmp, path);
    }

    /**
     * A thread with no looper gets null from myLooper, which never equals the main looper, so it
     * reports false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
