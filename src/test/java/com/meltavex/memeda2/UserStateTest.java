/*
 * Tests of the game activity's user state. The first test checks that unityInitUserInfo and
 * unitySetLoginStatus save the user and the login flag. It then checks that unityLogout stops
 * PushStartService and the talk for good. The other two tests check that unityGetChallengeInfo
 * hands over a notification's "content" extra once, and returns "" after that or when there is
 * none. Only the first test needs a server, so it starts one itself and stops it in finally.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meltavex.memeda2.push.PushStartService;
import com.meltavex.memeda2.push.model.PushUserInfo;
import com.meltavex.memeda2.utils.SaveLocal;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class UserStateTest {

    /** The user is saved and logged in; logout stops the service and the talk; then no restart. */
    @Test
    public void userInfoLoginAndLogout() throws Exception {
        TalkServer server = TestHost.startServer();
        try {
            MemedaMainActivity game = TestHost.launch();
            TestHost.startTalk(game, server);
            PushUserInfo saved = SaveLocal.getPushUserInfo();
            assertEquals("alice", saved.userName);
            assertEquals(String.valueOf(TestHost.UID), saved.userId);
            assertEquals(TestHost.TICKET, saved.userTicket);
            assertEquals("", saved.userHeadUrl);
            // The login flag was set by unitySetLoginStatus inside TestHost.startTalk.
            assertTrue(SaveLocal.getLoginStatus());
            // The wait for the client's login comes before logout, so that logout acts on a fully
            // connected talk.
            TestHost.idleUntil("the client's login", ConnectionManager::isConnected);

            game.unityLogout();
            assertFalse(SaveLocal.getLoginStatus());
            // The next stopped service must be PushStartService, which shows that logout stops the
            // push service.
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(PushStartService.class.getName(), stopped.getComponent().getClassName());
            assertTrue(TalkManager.INSTANCE.isLogout());
            TestHost.idleUntil("the talk to close", () -> !server.isOnline(TestHost.UID));

            // After logout, a new start must leave TalkManager in its logged-out state, with no
            // reconnect.
            game.unityStartTalk();
            assertTrue(TalkManager.INSTANCE.isLogout());
        } finally {
            server.stop();
        }
    }

    /** The challenge of the notification that opened the game is handed over once, then "". */
    @Test
    public void challengeFromNotification() {
        // Builds the Intent a tapped challenge notification would carry, with the challenge in its
        // "content" extra.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MemedaMainActivity.class)
                .putExtra("content", "Bob challenges you|Bob|42|7");
        ActivityController<MemedaMainActivity> controller =
                Robolectric.buildActivity(MemedaMainActivity.class, tapped).setup();
        MemedaMainActivity game = controller.get();
        assertEquals("Bob challenges you|Bob|42|7", game.unityGetChallengeInfo());
        assertEquals("", game.unityGetChallengeInfo());
        // A second tap reaches the running activity through newIntent; its challenge replaces the
        // used one and is again handed over only once.
        controller.newIntent(new Intent(tapped).putExtra("content", "Eve challenges you|Eve|43|8"));
        assertEquals("Eve challenges you|Eve|43|8", game.unityGetChallengeInfo());
        assertEquals("", game.unityGetChallengeInfo());
    }

    /** A plain start (no notification) has no challenge: "" as for a used one. */
    @Test
    public void noChallengeOnPlainStart() {
        // Launching without extras yields "", the same value as an already used challenge.
        assertEquals("", TestHost.launch().unityGetChallengeInfo());
    }
}
