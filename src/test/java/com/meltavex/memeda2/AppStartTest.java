/*
 * Robolectric tests of what launching the game sets up: app and device info, the talk SDK and its
 * push action, ad switcher modes, the Umeng push switch and aliases, update-check answers to
 * Unity, and the talk host picked by debug mode. Asynchronous effects are awaited through
 * TestHost.idleUntil. Unity answers are read back with TestHost.lastUnityMessage.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.kyview.AdViewTargeting;
import com.meltavex.memeda2.push.MemedaPushManager;
import com.meltavex.memeda2.umeng.UmengServiceManager;
import com.meltavex.memeda2.utils.SaveLocal;
import com.meltavex.memeda2.utils.Variable;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.eventhandler.actions.XMLMessageActionEvent;
import com.sun.net.httpserver.HttpServer;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The application reads channel, version, inits billing and talk; the activity its device ids. */
    @Test
    public void startFillsAppAndDeviceInfo() {
        // The shadow telephony ids and the Android ID are set before launch so that the activity
        // reads these values into Variable.
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("imei-1");
        shadowOf(tm).setSimSerialNumber("sim-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        // Both modes start as CANNOTCLOSED so that the CANCLOSED values asserted later show the
        // launch changed them.
        AdViewTargeting.setBannerSwitcherMode(AdViewTargeting.BannerSwitcher.CANNOTCLOSED);
        AdViewTargeting.setInstlSwitcherMode(AdViewTargeting.InstlSwitcher.CANNOTCLOSED);
        MemedaMainActivity game = TestHost.launch();

        assertEquals(1001, Variable.FROM_ID);
        assertEquals("1.0.0", Variable.version);
        assertEquals(1001, TalkManager.INSTANCE.getFromId());
        assertEquals("1.0.0", TalkManager.INSTANCE.getVersionName());
        assertEquals(476297, TalkManager.INSTANCE.getAppId());
        boolean registered = false;
        // |= keeps the flag true once any registered action is an OfflinePushMessageAciton.
        for (Object action : XMLMessageActionEvent.ACTIONS) {
            registered |= action instanceof MemedaPushManager.OfflinePushMessageAciton;
        }
        assertTrue(registered);

        assertEquals(AdViewTargeting.BannerSwitcher.CANCLOSED, AdViewTargeting.getBannerSwitcherMode());
        assertEquals(AdViewTargeting.InstlSwitcher.CANCLOSED, AdViewTargeting.getInstlSwitcherMode());
        // The push handler must have been replaced by something other than the default
        // UmengMessageHandler.
        assertNotSame(UmengMessageHandler.class, PushAgent.getInstance(game).getMessageHandler().getClass());
        assertEquals("imei-1", Variable.imei);
        assertEquals("sim-1", Variable.serialNumber);
        assertEquals("aid-1", Variable.androidid);
    }

    /** Push switched on and off, aliases bound and unbound on their threads. */
    @Test
    public void umengPushSwitchesAndAliases() {
        MemedaMainActivity game = TestHost.launch();
        PushAgent agent = PushAgent.getInstance(game);
        game.unityStartUmengPush();
        assertTrue(agent.isEnabled());
        game.unityAddAlias("10001");
        game.unityAddAlias("10002");
        // Binding an alias completes later, so the test waits until both aliases exist under the
        // "memeda2" type.
        TestHost.idleUntil("the aliases", () -> agent.hasAlias("10001", "memeda2") && agent.hasAlias("10002", "memeda2"));
        game.unityRemoveAlias("10001");
        TestHost.idleUntil("the alias removal", () -> !agent.hasAlias("10001", "memeda2"));
        // Removing one alias leaves the other bound.
        assertTrue(agent.hasAlias("10002", "memeda2"));
        game.unityStopUmengPush();
        assertFalse(agent.isEnabled());
    }

    /** No update answers "" to Unity; checkAppVersion checks too. */
    @Test
    public void updateCheckAnswersUnity() {
        MemedaMainActivity game = TestHost.launch();
        game.unityCheckUpdate("Obj", "OnUpdate");
        // The answer arrives asynchronously; an empty string means no update was found.
        TestHost.idleUntil("the update answer", () -> TestHost.lastUnityMessage("Obj", "OnUpdate") != null);
        assertEquals("", TestHost.lastUnityMessage("Obj", "OnUpdate"));
        // No assertion follows, so this call only has to finish without throwing.
        UmengServiceManager.checkAppVersion();
    }

    /** An update sends its version and offers it; no Wi-Fi and time out toast and send "". */
    @Test
    public void updateStatusesHandled() throws Exception {
        MemedaMainActivity game = TestHost.launch();
        game.unityCheckUpdate("Obj", "OnUpdate");
        // The private static sUpdateListener is read by reflection so that update statuses can be
        // fed to the game's listener directly.
        Field field = UmengUpdateAgent.class.getDeclaredField("sUpdateListener");
        field.setAccessible(true);
        UmengUpdateListener listener = (UmengUpdateListener) field.get(null);
        UpdateResponse update = new UpdateResponse();
        update.version = "2.0.0";
        // Status 0 with a response sends its version to Unity and shows an alert dialog offering
        // the update.
        listener.onUpdateReturned(0, update);
        assertEquals("2.0.0", TestHost.lastUnityMessage("Obj", "OnUpdate"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Status 2 shows the no Wi-Fi toast and sends "" to Unity, replacing the earlier "2.0.0".
        listener.onUpdateReturned(2, null);
        assertEquals("没有wifi连接， 只在wifi下更新", ShadowToast.getTextOfLatestToast());
        assertEquals("", TestHost.lastUnityMessage("Obj", "OnUpdate"));
        // For status 3 only the time-out toast is checked.
        listener.onUpdateReturned(3, null);
        assertEquals("连接超时，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    /** Debug mode sets test ads and asks the test talk host for the route; off goes back. */
    @Test
    public void debugSwitchPicksTalkHost() throws Exception {
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 gives a free loopback port. Set as the HTTP proxy, the server receives the app's
        // plain HTTP requests and records host plus path. It answers 404 with no body, since -1
        // means no response body.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            asked.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            MemedaMainActivity game = TestHost.launch();
            // User info, login status and a push token are set before talk is started.
            game.unityInitUserInfo("alice", String.valueOf(TestHost.UID), TestHost.TICKET, "");
            game.unitySetLoginStatus();
            SaveLocal.savePushToken("token-1");
            // Debug mode also switches the ad run mode to TEST, and turning it off returns it to
            // NORMAL.
            Variable.setDebug(true);
            assertEquals(AdViewTargeting.RunMode.TEST, AdViewTargeting.getRunMode());
            game.unityStartTalk();
            // With debug on, starting talk must ask the test host's /router/dns path for the
            // route.
            TestHost.idleUntil("the debug route", () -> asked.contains("test.talk.example/router/dns"));
            Variable.setDebug(false);
            assertEquals(AdViewTargeting.RunMode.NORMAL, AdViewTargeting.getRunMode());
            game.unityStartTalk();
            // Once debug is off, the next start must ask the release host.
            TestHost.idleUntil("the release route", () -> asked.contains("access.talk.example/router/dns"));
        } finally {
            // The server is stopped and the proxy properties are cleared even on failure, so later
            // tests do not send requests to a dead proxy.
            proxy.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
