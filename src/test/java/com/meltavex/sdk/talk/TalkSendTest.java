package com.meltavex.sdk.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import client.net.chat.Chat;

import com.meltavex.memeda2.MemedaMainActivity;
import com.meltavex.memeda2.TestHost;
import com.meltavex.sdk.talk.db.MessageStatus;
import com.meltavex.sdk.talk.db.MessageType;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.eventhandler.EventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.actions.ActionEvent2;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;
import com.meltavex.sdk.talk.models.MessageModel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import talkserver.TalkServer;

/**
 * ActionEvent2 gives up a send after four minutes of System.currentTimeMillis, which Robolectric's
 * clock does not cover in plain app classes: instrumenting the two classes that read it does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.meltavex.sdk.talk.eventhandler.actions.ActionEvent2",
        "com.meltavex.sdk.talk.ResponsableNodeMessage2"})
public class TalkSendTest {
    /** One server for the class: the talk token stays in ProtocolFactory from test to test. */
    private static TalkServer server;
    private MemedaMainActivity game;
    private Application app;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = TestHost.startServer();
        }
        server.setAnswerChatMessages(true);
        game = TestHost.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void tearDownClass() {
        if (server != null) {
            server.stop();
        }
    }

    /** TestHost.startTalk, then waits for the user's database and the ready connection. */
    static void startTalk(MemedaMainActivity game, TalkServer server) {
        TestHost.startTalk(game, server);
        TestHost.idleUntil("the talk database", () -> inits() > 0);
        TestHost.idleUntil("the connection ready", ConnectionManager::isConnected);
    }

    /** How often the SDK has broadcast TALK_INIT_SUCCESS_ACTION (a user's database opened). */
    static int inits() {
        return TestHost.broadcasts(TalkIntentAction.TALK_INIT_SUCCESS_ACTION).size();
    }

    private void initUser(String name, long id, int count) {
        TalkManager.INSTANCE.initUserInfo(app, name, id, TestHost.TICKET, "");
        TestHost.idleUntil("the talk database", () -> inits() == count);
    }

    static MessageModel sendAndWait(long to, String text) {
        MessageModel model = new MessageModel(to, text, MessageType.C_TEXT);
        model.send(false);
        TestHost.idleUntil("the SR", () -> row(model).status == MessageStatus.SEND_SUCCESS);
        return model;
    }

    /** Advances the clock 31 s at a time, running the talk events due, until the send failed. */
    private static int secondsUntilFailed(MessageModel model) {
        int seconds = 0;
        while (model.getStatus() != MessageStatus.SEND_FAILED && seconds < 600) {
            shadowOf(EventHandlerThread.INSTANCE.mThread.getLooper()).idle();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
            seconds += 31;
            shadowOf(EventHandlerThread.INSTANCE.mThread.getLooper()).idle();
        }
        return seconds;
    }

    static MessageHistory row(MessageModel model) {
        return Model.load(MessageHistory.class, "local_id = ?", model.getLocalId());
    }

    /** initUserInfo opens a database of the user's own (talk_<id>.db) and broadcasts, with no application given too; id 0 does nothing. */
    @Test
    public void initUserInfoOpensDatabasePerUser() {
        initUser("alice", TestHost.UID, 1);
        Contact.getContactIfNull("30001");
        TalkManager.INSTANCE.initUserInfo(app, "nobody", 0, "", "");
        assertEquals(TestHost.UID, TalkManager.INSTANCE.getUserId());
        initUser("bob", 20001, 2);
        assertTrue(app.getDatabasePath("talk_10001.db").exists());
        assertTrue(app.getDatabasePath("talk_20001.db").exists());
        assertEquals("bob", TalkManager.INSTANCE.getUserName());
        assertNull(Model.load(Contact.class, "userid = ?", "30001"));
        initUser("alice", TestHost.UID, 3);
        assertEquals("30001", Model.load(Contact.class, "userid = ?", "30001").userName);
        TalkManager.INSTANCE.initUserInfo(null, "carol", 20003, TestHost.TICKET, "");
        TestHost.idleUntil("carol's database", () -> inits() == 4);
        assertTrue(app.getDatabasePath("talk_20003.db").exists());
    }

    /**
     * With no user in memory, as after a restart, the uid saved in the SDK's preferences
     * is taken; a network change then needs a user name as well, and does not throw without one.
     */
    @Test
    public void savedUidAfterRestart() throws Exception {
        TalkManager.INSTANCE.stopTalkConnection();
        for (String field : new String[] {"mUserName", "pref"}) { // as a new process has them
            Field restarted = TalkManager.class.getDeclaredField(field);
            restarted.setAccessible(true);
            restarted.set(TalkManager.INSTANCE, null);
        }
        SharedPreferences saved = app.getSharedPreferences("sdk_token_android", Context.MODE_PRIVATE);
        saved.edit().putString("uid", "20009").commit();
        try {
            TalkManager.INSTANCE.startTalkConnection();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(20009, TalkManager.INSTANCE.getUserId());
        } finally {
            saved.edit().remove("uid").commit();
            TalkManager.INSTANCE.stopTalkConnection();
        }
    }

    /** stopTalkConnection takes the user offline on the server, startTalkConnection back online; a stop while connecting ends that connection. */
    @Test
    public void talkConnectionStopsAndStarts() {
        startTalk(game, server);
        TalkManager.INSTANCE.stopTalkConnection();
        TestHost.idleUntil("the user offline", () -> !server.isOnline(TestHost.UID));
        assertTrue(TalkManager.INSTANCE.isLogout());
        initUser("alice", TestHost.UID, 2);
        TalkManager.INSTANCE.startTalkConnection();
        TestHost.idleUntil("the user online", () -> server.isOnline(TestHost.UID));

        ConnectionManager.stop();
        TestHost.idleUntil("the user offline", () -> !server.isOnline(TestHost.UID));
        ConnectionManager.start();
        Thread connecting = TestHost.newestThread("connecion-");
        ConnectionManager.stop();
        TestHost.idleUntil("the connecting connection's end", () -> !connecting.isAlive());
    }

    /** The SR makes the send SEND_SUCCESS with the server's key; the contact's max key follows if no gap. */
    @Test
    public void sentMessageTakesServerKey() {
        startTalk(game, server);
        Contact.getContactIfNull("20002");
        MessageModel first = sendAndWait(20002, "hello");
        server.deliver(20002, TestHost.UID, "not held here");
        MessageModel second = sendAndWait(20002, "again");
        List<Chat.Msg> stored = server.messages(TestHost.UID, 20002);
        assertEquals(3, stored.size());
        assertEquals("hello", stored.get(0).getText().toStringUtf8());
        assertEquals(stored.get(0).getMsgkey(), first.getMsgKey());
        assertEquals(stored.get(2).getMsgkey(), second.getMsgKey());
        assertEquals(MessageStatus.SEND_SUCCESS, row(second).status);
        assertEquals(second.getMsgKey(), row(second).msgKey);
        assertEquals(stored.get(1).getMsgkey(), row(second).lastMsgKey);
        assertEquals(Long.valueOf(first.getMsgKey()), Model.load(Contact.class, "userid = ?", "20002").maxMsgId);
        Intent reload = TestHost.broadcasts(TalkIntentAction.TALK_RELOAD_MESSAGE_ACTION).get(0);
        assertEquals("20002", reload.getStringExtra("reload_session_id"));
    }

    /** Unanswered, a send is retried for four minutes then SEND_FAILED and no longer pending; send(true) then succeeds, stored once. */
    @Test
    public void unansweredSendFailsThenRetrySucceeds() {
        startTalk(game, server);
        server.setAnswerChatMessages(false);
        MessageModel model = new MessageModel(20003, "lost", MessageType.C_TEXT);
        model.send(false);
        int seconds = secondsUntilFailed(model);
        assertTrue("failed after " + seconds + " s", seconds >= 240 && seconds < 300);
        assertEquals(MessageStatus.SEND_FAILED, row(model).status);
        assertFalse(ActionEvent2.getMessageLocalIds().contains(model.getLocalId()));
        server.setAnswerChatMessages(true);
        model.send(true);
        TestHost.idleUntil("the SR", () -> row(model).status == MessageStatus.SEND_SUCCESS);
        List<Chat.Msg> stored = server.messages(TestHost.UID, 20003);
        assertEquals(1, stored.size());
        assertEquals(stored.get(0).getMsgkey(), row(model).msgKey);
    }

    /** A send whose SR is lost is resent as a retry after the timeout and then succeeds, stored once. */
    @Test
    public void lostAnswerRecoveredByResend() {
        startTalk(game, server);
        server.setAnswerChatMessages(false);
        MessageModel model = new MessageModel(20006, "late", MessageType.C_TEXT);
        model.send(false);
        TestHost.idleUntil("the message stored", () -> server.messages(TestHost.UID, 20006).size() == 1);
        server.setAnswerChatMessages(true);
        shadowOf(EventHandlerThread.INSTANCE.mThread.getLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        TestHost.idleUntil("the SR", () -> row(model).status == MessageStatus.SEND_SUCCESS);
        List<Chat.Msg> stored = server.messages(TestHost.UID, 20006);
        assertEquals(1, stored.size());
        assertEquals(stored.get(0).getMsgkey(), row(model).msgKey);
    }

    /** With no network the message never leaves and is SEND_FAILED after the retry window. */
    @Test
    public void sendWithoutNetworkFails() {
        TalkManager.INSTANCE.stopTalkConnection();
        TestHost.idleUntil("the user offline", () -> !server.isOnline(TestHost.UID));
        TestHost.setWifi(false);
        initUser("alice", TestHost.UID, 1);
        MessageModel model = new MessageModel(20005, "offline", MessageType.C_TEXT);
        model.send(false);
        int seconds = secondsUntilFailed(model);
        assertTrue("failed after " + seconds + " s", seconds >= 240 && seconds < 300);
        assertEquals(MessageStatus.SEND_FAILED, row(model).status);
        assertTrue(server.messages(TestHost.UID, 20005).isEmpty());
    }
}
