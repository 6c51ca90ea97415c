package com.meltavex.sdk.talk;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

    /** Login state machine: a wrong ticket -> the server closes after auth -> at the 30 s login timeout the connection is lost, then retried. */
    @Test
    public void wrongTicketLosesConnectionAndRetries() throws Exception {
        TalkServer server = TestHost.startServer();
        try {
            server.registerUser(TestHost.UID, "another-ticket");
            MemedaMainActivity game = TestHost.launch();
            TestHost.setWifi(true);
            game.unityInitUserInfo("alice", String.valueOf(TestHost.UID), TestHost.TICKET, "");
            game.unitySetLoginStatus();
            game.unityStartTalk();
            TestHost.idleUntil("the auth", () -> server.received(TestHost.UID, 2).size() == 1);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            TestHost.idleUntil("the connection loss", () -> failureBroadcast());
            assertFalse(ConnectionManager.isConnected());
            TestHost.idleUntil("the next login", () -> server.received(TestHost.UID, 0).size() == 2);
        } finally {
            server.stop();
        }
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
