package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class TalkPushTest {
    private TalkServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J07: token, add-token, route, socket login and auth, then a pushed challenge reaches Unity. */
    @Test
    public void pushedChallengeReachesUnityListener() {
        MemedaMainActivity game = TestHost.launch();
        game.unitySetTalkLisnter("GameRoot", "OnChallenge");
        TestHost.startTalk(game, server);
        server.pushXml(TestHost.UID, "{\"type\":\"7001\",\"params\":\"Bob <&> you|Bob|42|7\"}");
        TestHost.idleUntil("the challenge", () -> TestHost.lastUnityMessage("GameRoot", "OnChallenge") != null);
        assertEquals("Bob <&> you|Bob|42|7", TestHost.lastUnityMessage("GameRoot", "OnChallenge"));
    }
}
