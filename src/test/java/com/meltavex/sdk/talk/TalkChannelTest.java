/*
 * Tests of the talk socket channel once the user is logged in: raw packets in both directions, the
 * login state machine's handling of late acks, and the heart beat alarm. setUp starts the server,
 * launches the game, registers a StringAction that collects "json" packets and then logs in.
 * tearDown logs out, clears the ProtocolFactory token and empties the static StringActionEvent and
 * ByteStringActionEvent lists, so the next test starts with no token and no leftover actions.
 */
package com.meltavex.sdk.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import client.net.Protocol.DataPacket.AuthAck;
import client.net.Protocol.DataPacket.LoignAck;
import client.net.ProtocolFactory;

import com.google.protobuf.ByteString;
import com.meltavex.memeda2.MemedaMainActivity;
import com.meltavex.memeda2.TestHost;
import com.meltavex.sdk.talk.actions.MessageUtils;
import com.meltavex.sdk.talk.eventhandler.actions.ByteStringActionEvent;
import com.meltavex.sdk.talk.eventhandler.actions.StringActionEvent;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;
import com.meltavex.sdk.talk.messagecenter.SocketConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class TalkChannelTest {
    private static final long UID = TestHost.UID;
    /**
     * The list is synchronized because actions append to it while the test thread reads it inside
     * idleUntil.
     */
    private final List<String> json = Collections.synchronizedList(new ArrayList<String>());
    private TalkServer server;
    private MemedaMainActivity game;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        game = TestHost.launch();
        // The action is registered before startTalk, so no "json" packet can arrive before it.
        StringActionEvent.ACTIONS.add(new StringAction() {
            @Override
            public void onRecvNode(String message) {
                json.add(message);
            }
        });
        TestHost.startTalk(game, server);
    }

    @After
    public void tearDown() {
        game.unityLogout();
        // ProtocolFactory is a shared singleton, so the token is reset here; otherwise the next
        // test would inherit it.
        ProtocolFactory.getInstance().setToken("");
        server.stop();
        StringActionEvent.ACTIONS.clear();
        ByteStringActionEvent.ACTIONS.clear();
    }

    /** sendByteString reaches the server as its ptype; "json" packets reach StringActions; other types only ByteStringActions of that type. */
    @Test
    public void rawChannelsBothWays() {
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Actions exist only for types 20 and 21, so the packet of type 22 sent below must reach
        // none of them.
        for (final int type : new int[] {20, 21}) {
            ByteStringActionEvent.ACTIONS.add(new ByteStringAction(type) {
                @Override
                public void onRecvNode(ByteString message) {
                    got.add(type + ":" + message.toStringUtf8());
                }
            });
        }
        // Sent as ptype 30, which is the key server.received uses below.
        MessageUtils.sendByteString(ByteString.copyFromUtf8("up"), 30);
        assertTrue(server.sendJson(UID, "{\"k\":1}"));
        assertTrue(server.sendData(UID, 21, ByteString.copyFromUtf8("b")));
        assertTrue(server.sendData(UID, 22, ByteString.copyFromUtf8("c")));
        assertTrue(server.sendData(UID, 20, ByteString.copyFromUtf8("a")));
        TestHost.idleUntil("both ways", () -> got.size() == 2 && json.size() == 1 && server.received(UID, 30).size() == 1);
        assertEquals(Collections.singletonList("{\"k\":1}"), json);
        // Type 21 was sent before type 20; sorting makes the check independent of the order in
        // which they arrive.
        Collections.sort(got);
        assertEquals(Arrays.asList("20:a", "21:b"), got);
        assertEquals(ByteString.copyFromUtf8("up"), server.received(UID, 30).get(0));
    }

    /** Login state machine: a login ack or auth ack after auth is ignored (no second auth or heart beat, sid kept, still connected). */
    @Test
    public void acksAfterAuthAreIgnored() {
        // The first heart beat follows auth, so once it is counted the state machine is past auth.
        TestHost.idleUntil("the first heart beat", () -> server.heartBeats(UID) == 1);
        String sid = ProtocolFactory.getInstance().getSid();
        // A login ack (ptype 1) with a different sid, followed by an auth ack (ptype 3).
        server.sendData(UID, 1, LoignAck.newBuilder().setSid("other").setRandomStr("abc").build().toByteString());
        server.sendData(UID, 3, AuthAck.newBuilder().setAuthResult("ok").build().toByteString());
        // This packet follows the acks on the same connection, so its arrival in json means the
        // acks have already been handled.
        server.sendJson(UID, "after");
        TestHost.idleUntil("the packet after the acks", () -> json.size() == 1);
        MessageUtils.sendByteString(ByteString.EMPTY, 30); // written after any answer to the acks
        TestHost.idleUntil("the server's copy", () -> server.received(UID, 30).size() == 1);
        // The server still holds a single type 2 packet from the client, which shows the repeated
        // acks caused no new one.
        assertEquals(1, server.received(UID, 2).size());
        assertEquals(1, server.heartBeats(UID));
        assertEquals(sid, ProtocolFactory.getInstance().getSid());
        assertTrue(ConnectionManager.isConnected());
    }

    /** Heart beat: after auth one goes out and a repeating alarm is set; the alarm sends another, whose answer counts as received. */
    @Test
    public void alarmSendsHeartBeatAndAnswerIsReceived() {
        TestHost.idleUntil("the first heart beat", () -> server.heartBeats(UID) == 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) TalkManager.INSTANCE.getContext()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The repeating interval is three minutes, or 180000 ms.
        assertEquals(3 * 60 * 1000, alarm.getIntervalMs());
        // lastRecvTime is zeroed so that a nonzero value later can only come from the answer to
        // the heart beat fired below.
        SocketConnection.lastRecvTime = 0;
        // The alarm is fired by hand, so the test does not wait out the interval.
        alarms.fireAlarm(alarm);
        TestHost.idleUntil("the second heart beat and its answer",
                () -> server.heartBeats(UID) == 2 && SocketConnection.lastRecvTime > 0);
    }
}
