/*
 * Robolectric tests of push delivery. Each one drives the game activity's Unity-facing calls
 * against a loopback TalkServer and checks what reaches Unity, the notification manager and
 * SaveLocal. A fresh server is started before each test, and the push ID is cleared before each
 * test. TestHost.startTalk returns once the server sees the user online. After that, pushes sent
 * with pushXml are handled on the client's connection. Teardown stops the client's talk before the
 * server so that no connection outlives the server it used.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import client.net.ProtocolFactory;

import com.meltavex.memeda2.push.MemedaPushManager;
import com.meltavex.memeda2.utils.SaveLocal;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class TalkPushTest {
    private TalkServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server with TestHost.UID registered under TestHost.TICKET, so no
        // session or token state carries over from another test.
        server = TestHost.startServer();
        MemedaPushManager.getInstance().setPushId("", "25"); // no token from an earlier test's server
    }

    @After
    public void tearDown() {
        if (server.isOnline(TestHost.UID)) { // stopTalk ends only a connection past its auth ack
            // When the server has no session for the user, such as after a test that already
            // logged out, this wait is skipped.
            TestHost.idleUntil("the client's auth", ConnectionManager::isConnected);
        }
        // The client is stopped first, so its connection is ended while the server can still see
        // it close.
        MemedaPushManager.getInstance().stopTalk();
        server.stop();
    }

    /** Token, add-token, route, socket login and auth, then a pushed challenge reaches Unity. */
    @Test
    public void pushedChallengeReachesUnityListener() {
        MemedaMainActivity game = TestHost.launch();
        // Names the Unity object and method that receive challenges; it is set before startTalk so
        // no pushed challenge arrives without a listener.
        game.unitySetTalkLisnter("GameRoot", "OnChallenge");
        TestHost.startTalk(game, server);
        // The params text holds the characters <, & and >, so the exact comparison below shows
        // they reach Unity unchanged.
        server.pushXml(TestHost.UID, "{\"type\":\"7001\",\"params\":\"Bob <&> you|Bob|42|7\"}");
        TestHost.idleUntil("the challenge", () -> TestHost.lastUnityMessage("GameRoot", "OnChallenge") != null);
        assertEquals("Bob <&> you|Bob|42|7", TestHost.lastUnityMessage("GameRoot", "OnChallenge"));
    }

    /** In background a challenge -> notification opening the game with "content" (none for one without a name first); type 7312 -> contribution notification. */
    @Test
    public void backgroundPushesBecomeNotifications() {
        MemedaMainActivity game = TestHost.launch();
        game.unitySetTalkLisnter("GameRoot", "OnChallenge");
        TestHost.startTalk(game, server);
        // Notifications are read through the shadow by ID: the challenge is expected under ID 1
        // and the contribution under ID 2.
        ShadowNotificationManager nm = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, null);
        // Reporting the app's only process with cached importance makes the app count as in
        // background, so pushes should become notifications instead of Unity messages.
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
        // This challenge's second field, the name, is empty, so it is expected to post nothing;
        // sending it first shows that Ann's challenge still gets ID 1.
        server.pushXml(TestHost.UID, "{\"type\":\"7310\",\"params\":\"A challenge||41|7\"}");
        server.pushXml(TestHost.UID, "{\"type\":\"7310\",\"params\":\"Ann challenges you|Ann|42|7\"}");
        TestHost.idleUntil("the challenge notification", () -> nm.getNotification(1) != null);
        // For type 7312 the notification text comes from notify_content, not from params.
        server.pushXml(TestHost.UID, "{\"type\":\"7312\",\"notify_content\":\"Your question passed\",\"params\":\"a|Bob|1|1\"}");
        TestHost.idleUntil("the contribution notification", () -> nm.getNotification(2) != null);
        assertEquals("Your question passed", nm.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Notification challenge = nm.getNotification(1);
        assertTrue(challenge.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Ann"));
        // The PendingIntent's saved Intent is what a tap would start.
        Intent tap = shadowOf(challenge.contentIntent).getSavedIntent();
        assertEquals(MemedaMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Ann challenges you|Ann|42|7", tap.getStringExtra("content"));
        // Exactly two notifications prove that the nameless challenge posted none.
        assertEquals(2, nm.size());
        // In background the challenge went only to the notification, never to the Unity listener.
        assertNull(TestHost.lastUnityMessage("GameRoot", "OnChallenge"));
    }

    /** The token is saved unquoted; add-token's errorCode sets the flag only when 0; an expired route asks /router/dns, a cached one not. */
    @Test
    public void tokenAddTokenAndRouteCache() {
        MemedaMainActivity game = TestHost.launch();
        // Expire times are in seconds, as the check against currentTimeMillis / 1000 shows; a
        // value of 1 lies far in the past, so the cached route must be refreshed.
        SaveLocal.setTalkExpireTime(1); // long expired
        // A stale route to port 1, which should be replaced by the server's socket port.
        SaveLocal.setTalkIps("{\"ips\":[{\"ip\":\"127.0.0.1\",\"port\":\"1\"}]}");
        // The add-token answer carries errorCode 3, so SaveLocal.isAddToken must stay false after
        // the first start.
        server.setAddTokenError(3);
        TestHost.startTalk(game, server);
        String token = SaveLocal.getPushToken();
        // The token is passed as the assertion message, so a failure shows the value that was
        // saved.
        assertTrue(token, token.matches("[0-9a-f]{32}"));
        assertEquals(token, ProtocolFactory.getInstance().getToken());
        assertEquals(1, server.httpRequests("/memeda2-api/token/addTokens"));
        assertFalse(SaveLocal.isAddToken());
        assertEquals(1, server.httpRequests("/router/dns"));
        // The refreshed route gets an expire time in the future, which is why the second start
        // below makes no second /router/dns request.
        assertTrue(SaveLocal.getTalkExpireTime() > System.currentTimeMillis() / 1000);
        assertTrue(SaveLocal.getTalkIps().contains(String.valueOf(server.socketPort())));

        // The wait for auth is needed because stopTalk ends only an authed connection, as in
        // tearDown.
        TestHost.idleUntil("the client's auth", ConnectionManager::isConnected);
        MemedaPushManager.getInstance().stopTalk();
        TestHost.idleUntil("the logout", () -> !server.isOnline(TestHost.UID));
        server.setAddTokenError(0);
        // The second start uses errorCode 0, so this time add-token should set the flag.
        game.unityStartTalk();
        TestHost.idleUntil("the second login", () -> server.isOnline(TestHost.UID));
        TestHost.idleUntil("the add-token flag", SaveLocal::isAddToken);
        // The server recorded the same token for the user, and /im/tokengen was asked only once,
        // so the saved token was reused and not regenerated.
        assertEquals(token, server.addedToken(String.valueOf(TestHost.UID)));
        assertEquals(1, server.httpRequests("/router/dns"));
        assertEquals(1, server.httpRequests("/im/tokengen"));
    }
}
