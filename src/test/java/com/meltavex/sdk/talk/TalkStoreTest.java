/*
 * Robolectric tests of the talk SDK's local store: message deletion, the session list, contacts,
 * unread counters and MessageHistory's save hooks. One TalkServer serves the whole class; it is
 * created by the first setUp and stopped in tearDownClass. Every test launches the activity and
 * starts talk through TalkSendTest.startTalk, which waits for the user database and the
 * connection. SAVE_RECEIVED is a static action that only the session-list test registers, and
 * tearDown removes it after each test so it cannot store messages in another one.
 */
package com.meltavex.sdk.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import client.net.chat.Chat;

import com.meltavex.memeda2.MemedaMainActivity;
import com.meltavex.memeda2.TestHost;
import com.meltavex.sdk.talk.actions.MessageUtils;
import com.meltavex.sdk.talk.db.BaseTalkDao;
import com.meltavex.sdk.talk.db.MessageStatus;
import com.meltavex.sdk.talk.db.MessageType;
import com.meltavex.sdk.talk.db.SingleDao;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.module.Session;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.eventhandler.actions.ActionEvent2;
import com.meltavex.sdk.talk.models.MessageModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class TalkStoreTest {
    /** What a host registers to keep the chat messages it receives. */
    private static final Action2<Chat.Msg> SAVE_RECEIVED = new Action2<Chat.Msg>(Chat.Msg.class) {
        @Override
        public boolean checkActionType(Chat.Msg message) {
            return true;
        }

        @Override
        public void onRecvNode(Chat.Msg message) {
            for (MessageHistory history : MessageHistory.getModulesFromNode(message)) {
                history.save();
            }
        }
    };
    /**
     * Static, so the server and the talk token tied to it last across tests; it is null only until
     * the first setUp.
     */
    private static TalkServer server;
    private MemedaMainActivity game;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = TestHost.startServer();
        }
        game = TestHost.launch();
        TalkSendTest.startTalk(game, server);
    }

    @After
    public void tearDown() {
        ActionEvent2.ACTIONS.remove(SAVE_RECEIVED);
    }

    @AfterClass
    public static void tearDownClass() {
        if (server != null) {
            server.stop();
        }
    }

    private static Session session(String sid) {
        return Model.load(Session.class, "sid = ?", sid);
    }

    private static long maxMsgId(String userId) {
        // Unboxes maxMsgId, so it is called only for contacts that exist and have a key set.
        return Model.load(Contact.class, "userid = ?", userId).maxMsgId;
    }

    private static void receive(long from, String text) {
        server.deliver(from, TestHost.UID, text);
        // Polls by text, so each text passed in must be unique in the database.
        TestHost.idleUntil("the received message", () -> Model.load(MessageHistory.class, "text = ?", text) != null);
    }

    private static List<String> sids(List<Session> sessions) {
        List<String> sids = new ArrayList<String>();
        for (Session session : sessions) {
            sids.add(session.sid);
        }
        return sids;
    }

    /**
     * Creates the contact if it is missing and saves the new count and notification switch. As the
     * unread test shows, this save also updates Session's static counters.
     */
    private static void setUnread(String userId, int count, boolean notify) {
        Contact contact = Contact.getContactIfNull(userId);
        contact.unreadCount = count;
        contact.isSendNotification = notify;
        contact.save();
    }

    /** Deleting the newest message rolls the contact's max key back; every delete reloads the session. */
    @Test
    public void deleteMessageRollsKeysBackAndReloadsSession() {
        // The contact is created before sending so that maxMsgId has a row to load.
        Contact.getContactIfNull("20004");
        MessageModel a = TalkSendTest.sendAndWait(20004, "a");
        MessageModel b = TalkSendTest.sendAndWait(20004, "b");
        MessageModel c = TalkSendTest.sendAndWait(20004, "c");
        // Deleting b, which is not the newest, leaves the max key and the session's last text at
        // c.
        MessageUtils.deleteMessage(b);
        assertEquals(c.getMsgKey(), maxMsgId("20004"));
        assertEquals("c", session("20004").lastMsgText);
        // Deleting the newest, c, rolls the max key back to b's key even though b is already
        // deleted. The session falls back to a's text and key.
        MessageUtils.deleteMessage(c);
        assertNull(TalkSendTest.row(c));
        assertEquals(b.getMsgKey(), maxMsgId("20004"));
        assertEquals("a", session("20004").lastMsgText);
        assertEquals(a.getMsgKey(), session("20004").msgKey);
        // With no message left, the max key stays at b's while the session is emptied to a blank
        // text and time 0.
        MessageUtils.deleteMessage(a);
        assertEquals(b.getMsgKey(), maxMsgId("20004"));
        assertEquals("", session("20004").lastMsgText);
        assertEquals(0, session("20004").lastMsgTime);
    }

    /** Sessions newest first, not the user's own; deleteBySessionId drops a session and its messages. */
    @Test
    public void sessionListNewestFirstAndDeleteBySession() {
        ActionEvent2.ACTIONS.add(SAVE_RECEIVED);
        Contact.getContact("20021", "Bea", "http://img.example/bea.png");
        receive(20021, "from bea");
        receive(20022, "from carl");
        // A message to the user's own id adds no entry to the session list.
        new MessageModel(TestHost.UID, "note to self", MessageType.C_TEXT);
        List<Session> sessions = Session.getSessionList();
        // 20022 received last, so it comes first. Bea's name and head url come from the contact
        // that getContact made before her message arrived.
        assertEquals(Arrays.asList("20022", "20021"), sids(sessions));
        assertEquals("Bea", sessions.get(1).name);
        assertEquals(Arrays.asList("http://img.example/bea.png"), sessions.get(1).headUrls);
        assertEquals("from bea", sessions.get(1).lastMsgText);
        // Deleting an empty id and an unknown id changes nothing; only 20022 and its messages go.
        Session.deleteBySessionId("20022");
        Session.deleteBySessionId("");
        Session.deleteBySessionId("29999");
        assertEquals(Arrays.asList("20021"), sids(Session.getSessionList()));
        assertTrue(SingleDao.getLastMessageByUid(20022, 10, 0).isEmpty());
        assertEquals(1, SingleDao.getLastMessageByUid(20021, 10, 0).size());
    }

    /** getContactIfNull makes a placeholder and asks for it; getContact fills it in; the session follows. */
    @Test
    public void contactsCreatedFilledAndRenamed() {
        // A placeholder takes the id as its name, and the latest TALK_QUERY_UNKNOWN_USER_ACTION
        // broadcast carries that id. An empty id gives null.
        Contact placeholder = Contact.getContactIfNull("20031");
        assertEquals("20031", placeholder.userName);
        assertNull(Contact.getContactIfNull(""));
        List<Intent> queries = TestHost.broadcasts(TalkIntentAction.TALK_QUERY_UNKNOWN_USER_ACTION);
        assertEquals("20031", queries.get(queries.size() - 1).getStringExtra("unknown_user_ids"));
        new MessageModel(20031, "hi", MessageType.C_TEXT);
        // An empty name or url in getContact keeps the earlier value. After the two calls, the
        // placeholder's row holds both Dan and the url, and the session made by the message
        // mirrors them.
        Contact.getContact("20031", "Dan", "");
        Contact.getContact("20031", "", "http://img.example/dan.png");
        Contact dan = Model.load(Contact.class, "userid = ?", "20031");
        assertEquals(placeholder.getId(), dan.getId());
        assertEquals("Dan", dan.userName);
        assertEquals("http://img.example/dan.png", dan.headUrl);
        assertEquals("Dan", session("20031").name);
        assertEquals(Arrays.asList("http://img.example/dan.png"), session("20031").headUrls);
    }

    /** Unread totals split by notification switch, increments take each change, reopening reseeds them. */
    @Test
    public void unreadCountersFollowNotificationSwitch() {
        // 20043 gets no message, so its 7 are left out of the totals: 3 notified from 20041 and 2
        // silent from 20042.
        new MessageModel(20041, "x", MessageType.C_TEXT);
        new MessageModel(20042, "y", MessageType.C_TEXT);
        setUnread("20041", 3, true);
        setUnread("20042", 2, false);
        setUnread("20043", 7, true);
        assertEquals(3, BaseTalkDao.getTotalNotificationUnreadCount());
        assertEquals(2, BaseTalkDao.getTotalUnNotificationUnreadCount());
        assertEquals(3, Session.sUnReadNotificationIncrementCount);
        assertEquals(2, Session.sUnReadUnNotificationIncrementCount);
        // Moving 20041's 3 to the silent side makes the totals 0 and 5. The increment counters
        // only grow: silent rises to 5 while notified stays at 3.
        setUnread("20041", 3, false);
        assertEquals(0, Session.sUnReadNotificationTotalCount);
        assertEquals(5, Session.sUnReadUnNotificationTotalCount);
        assertEquals(3, Session.sUnReadNotificationIncrementCount);
        assertEquals(5, Session.sUnReadUnNotificationIncrementCount);
        int before = TalkSendTest.inits();
        // Reopening the same user's database reseeds the increments from the current totals,
        // giving 0 and 5.
        TalkManager.INSTANCE.initUserInfo(RuntimeEnvironment.getApplication(), "alice", TestHost.UID,
                TestHost.TICKET, "");
        TestHost.idleUntil("the database reopened", () -> TalkSendTest.inits() > before);
        assertEquals(0, Session.sUnReadNotificationIncrementCount);
        assertEquals(5, Session.sUnReadUnNotificationIncrementCount);
    }

    /**
     * Save hooks: pending sends take the key of the one sent before them; the server's copy of a sent
     * message updates its row in place; a received duplicate is dropped.
     */
    @Test
    public void saveHooksKeepOneRowPerMessage() {
        // Both messages are saved as SEND_ING when constructed, but only one is sent.
        MessageModel one = new MessageModel(20051, "one", MessageType.C_TEXT);
        MessageModel two = new MessageModel(20051, "two", MessageType.C_TEXT);
        AtomicBoolean saved = new AtomicBoolean();
        // The listener records whether the status reached SEND_SUCCESS, so the wait ends only once
        // the SR is applied.
        one.setStatusListener(() -> saved.set(one.getStatus() == MessageStatus.SEND_SUCCESS));
        one.send(false);
        TestHost.idleUntil("the SR saved", saved::get);
        // The pending message two stays SEND_ING but takes one's server key.
        assertEquals(MessageStatus.SEND_ING, TalkSendTest.row(two).status);
        assertEquals(one.getMsgKey(), TalkSendTest.row(two).msgKey);
        // The server's copy of one, converted and saved, lands on one's existing row id instead of
        // adding a row.
        MessageHistory copy = MessageHistory.getTemplateFromNode(server.messages(TestHost.UID, 20051).get(0));
        copy.save();
        assertEquals(one.getId(), copy.getId());
        // The same received node is saved twice. The first save gets an id and the duplicate none,
        // so three rows remain: one, two and three.
        Chat.Msg received = server.deliver(20051, TestHost.UID, "three");
        MessageHistory first = MessageHistory.getTemplateFromNode(received);
        first.save();
        MessageHistory again = MessageHistory.getTemplateFromNode(received);
        again.save();
        assertNotNull(first.getId());
        assertNull(again.getId());
        assertEquals(3, SingleDao.getLastMessageByUid(20051, 10, 0).size());
    }
}
