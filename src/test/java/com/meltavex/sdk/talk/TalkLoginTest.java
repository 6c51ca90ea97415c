package com.meltavex.sdk.talk;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import client.net.ProtocolFactory;

import com.meltavex.memeda2.MemedaMainActivity;
import com.meltavex.memeda2.TestHost;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class TalkLoginTest {

    /**
     * Login state machine: a wrong ticket -> the server closes after auth -> the connection is lost
     * at once, without the 30 s login timeout, and its login timer's thread ends; then retried.
     */
    @Test
    public void wrongTicketLosesConnectionAndRetries() throws Exception {
        TalkServer server = TestHost.startServer();
        try {
            startWithWrongTicket(server);
            Thread loginTimer = TestHost.newestThread("loginHandlerThread");
            TestHost.idleUntil("the connection loss", () -> failureBroadcast());
            assertFalse(ConnectionManager.isConnected());
            TestHost.idleUntil("the login timer's end", () -> loginTimer == null || !loginTimer.isAlive());
            TestHost.idleUntil("the next login", () -> server.received(TestHost.UID, 0).size() == 2);
        } finally {
            TalkManager.INSTANCE.stopTalkConnection();
            server.stop();
        }
    }

    /** Login state machine: a wrong auth left unanswered -> at the 30 s login timeout the connection is lost, then retried. */
    @Test
    public void unansweredAuthTimesOut() throws Exception {
        TalkServer server = TestHost.startServer();
        try {
            server.setCloseOnFailedAuth(false);
            startWithWrongTicket(server);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            TestHost.idleUntil("the connection loss", () -> failureBroadcast());
            TestHost.idleUntil("the next login", () -> server.received(TestHost.UID, 0).size() == 2);
        } finally {
            TalkManager.INSTANCE.stopTalkConnection();
            server.stop();
        }
    }

    /** Starts the talk for a user whose ticket the server does not know; returns once the auth is in. */
    private static void startWithWrongTicket(TalkServer server) {
        server.registerUser(TestHost.UID, "another-ticket");
        MemedaMainActivity game = TestHost.launch();
        ProtocolFactory.getInstance().setToken(""); // none from an earlier test's server
        TestHost.setWifi(true);
        game.unityInitUserInfo("alice", String.valueOf(TestHost.UID), TestHost.TICKET, "");
        game.unitySetLoginStatus();
        game.unityStartTalk();
        TestHost.idleUntil("the auth", () -> server.received(TestHost.UID, 2).size() == 1);
    }

    private static boolean failureBroadcast() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("connection_failure".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
