/*
 * Robolectric tests for the game's ad layer. The ad views that the activity adds to its content
 * view are found by their content description, and the calls reported to Unity are read back from
 * UnityPlayer.sentMessages. These checks cover banner and interstitial callbacks and the rule that
 * AdViewManager works only on the main thread.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.meltavex.memeda2.advert.AdViewManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /** The ads of that app id in the activity's content. */
    private static List<View> ads(Activity activity, String appId) {
        // Only direct children of the content view are searched, and a view with no description
        // becomes "null" through String.valueOf, so it never matches.
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<View> found = new ArrayList<View>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (("ad " + appId).equals(String.valueOf(v.getContentDescription()))) {
                found.add(v);
            }
        }
        return found;
    }

    /** The texts Unity got for that object and method, in order. */
    private static String states(String object, String method) {
        List<String> texts = new ArrayList<String>();
        // The list is locked while it is read because messages may be added from other threads;
        // each entry is object, method and text.
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (m[0].equals(object) && m[1].equals(method)) {
                    texts.add(m[2]);
                }
            }
        }
        // List.toString yields the "[0, 2, 0]" form that the assertions compare.
        return texts.toString();
    }

    /** One banner; display "0", click "2", hidden GONE, shown again "0", close "1" and GONE. */
    @Test
    public void bannerReportsToUnity() {
        MemedaMainActivity game = TestHost.launch();
        game.unityShowAdView(true);
        game.unityRegisterBannerCallBack("Ad", "OnBanner");
        game.unityAddBannerAd("banner-1");
        // The same id is added twice, and the next line checks that only one view results.
        game.unityAddBannerAd("banner-1");
        assertEquals(1, ads(game, "banner-1").size());
        View ad = ads(game, "banner-1").get(0);
        TestHost.idleUntil("display", () -> TestHost.lastUnityMessage("Ad", "OnBanner") != null);
        ad.performClick();
        // Hiding the ads must set the banner to GONE, not remove it, so the same view can report
        // "0" again when it is shown.
        game.unityShowAdView(false);
        TestHost.idleUntil("idle", () -> true);
        assertEquals(View.GONE, ad.getVisibility());
        game.unityShowAdView(true);
        TestHost.idleUntil("display again", () -> states("Ad", "OnBanner").equals("[0, 2, 0]"));
        ((ViewGroup) ad).getChildAt(1).performClick();
        // The banner's second child acts as its close button: clicking it hides the banner and
        // reports "1".
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals("[0, 2, 0, 1]", states("Ad", "OnBanner"));
    }

    /** Close before any request does nothing; received "1", displayed "2", click "3", close "4" (from the game's thread); close before display; empty id "0". */
    @Test
    public void interstitialReportsToUnity() throws Exception {
        MemedaMainActivity game = TestHost.launch();
        game.unityInstalClose();
        game.uintyRequestAndShowInstl("instl-0");
        // With no callback registered the ad still appears, and closing it removes the view while
        // nothing reaches Unity.
        TestHost.idleUntil("unreported ad", () -> ads(game, "instl-0").size() == 1);
        game.unityInstalClose();
        assertEquals(0, ads(game, "instl-0").size());
        assertEquals(0, UnityPlayer.sentMessages.size());

        game.unityRegisterInstlCallBack("Ad", "OnInstl");
        game.uintyRequestAndShowInstl("instl-1");
        TestHost.idleUntil("display", () -> "2".equals(TestHost.lastUnityMessage("Ad", "OnInstl")));
        ads(game, "instl-1").get(0).performClick();
        // The close is called from a separate thread that is joined before the test waits for the
        // "4" it must report.
        Thread gameThread = new Thread(game::unityInstalClose);
        gameThread.start();
        gameThread.join();
        TestHost.idleUntil("the close", () -> "4".equals(TestHost.lastUnityMessage("Ad", "OnInstl")));
        assertEquals(0, ads(game, "instl-1").size());
        // A close right after a request, before any display, still reports "4" and leaves no view;
        // an empty id then reports "0".
        game.uintyRequestAndShowInstl("instl-2");
        game.unityInstalClose();
        game.uintyRequestAndShowInstl("");
        TestHost.idleUntil("failure", () -> "0".equals(TestHost.lastUnityMessage("Ad", "OnInstl")));
        assertEquals("[1, 2, 3, 4, 4, 0]", states("Ad", "OnInstl"));
        assertEquals(0, ads(game, "instl-2").size());
    }

    /** AdViewManager refuses every call off the main thread. */
    @Test
    public void adViewManagerMainThreadOnly() throws Exception {
        Activity game = TestHost.launch();
        final List<Throwable> refused = new ArrayList<Throwable>();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                for (Method m : AdViewManager.class.getDeclaredMethods()) {
                    try {
                        // invoke is called with a null receiver and null for every argument. Only
                        // an exception thrown inside the method becomes the cause of the wrapping
                        // exception. Errors raised by invoke itself, such as the
                        // NullPointerException for an instance method, have no cause and are not
                        // counted.
                        m.invoke(null, new Object[m.getParameterCount()]);
                    } catch (Exception e) {
                        if (e.getCause() instanceof RuntimeException) {
                            refused.add(e.getCause());
                        }
                    }
                }
            }
        });
        worker.start();
        worker.join();
        assertEquals(5, refused.size());
        // From the test's own thread, which Robolectric treats as the main thread, showBanner
        // succeeds and adds exactly one view.
        AdViewManager.showBanner();
        TestHost.idleUntil("idle", () -> true);
        assertEquals(1, ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount());
    }
}
