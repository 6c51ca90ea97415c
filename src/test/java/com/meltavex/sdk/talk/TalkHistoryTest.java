/*
 * Robolectric tests that drive the talk SDK against an in-process TalkServer and check where chat
 * history comes from: the local database, or the ReqHistory and ReqLatest requests that the server
 * records. Each test starts a fresh server and activity in setUp. tearDown logs out, clears the
 * protocol token and stops the server, so no connection or token carries into the next test. The
 * history helper builds an unsaved MessageHistory as the anchor and calls
 * MessageUtils.getHistoryMessage, then idles until the callback sets an AtomicReference. texts
 * reads back at most ten local rows for PEER.
 */
package com.meltavex.sdk.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import client.net.ProtocolFactory;
import client.net.chat.Chat;

import com.meltavex.memeda2.MemedaMainActivity;
import com.meltavex.memeda2.TestHost;
import com.meltavex.sdk.talk.actions.IGetHistoryMessage;
import com.meltavex.sdk.talk.actions.MessageUtils;
import com.meltavex.sdk.talk.actions.SessionRecevier;
import com.meltavex.sdk.talk.db.MessageDirection;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.MessageStatus;
import com.meltavex.sdk.talk.db.MessageType;
import com.meltavex.sdk.talk.db.SingleDao;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.eventhandler.actions.ActionEvent2;
import com.meltavex.sdk.talk.models.MessageModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class TalkHistoryTest {
    /**
     * The one peer every single-chat message here is exchanged with; contact and session rows are
     * looked up by its string form.
     */
    private static final long PEER = 20002;
    private TalkServer server;
    private MemedaMainActivity game;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        game = TestHost.launch();
    }

    @After
    public void tearDown() {
        game.unityLogout();
        // Clearing the token keeps a token issued by this test's server from being presented to
        // the next test's server.
        ProtocolFactory.getInstance().setToken("");
        server.stop();
    }

    /** Too few local rows -> ReqHistory, answer saved and returned; enough valid rows -> local; an invalid last message -> server. */
    @Test
    public void historyFromServerThenFromLocalRows() {
        TestHost.startTalk(game, server);
        server.deliver(PEER, TestHost.UID, "h1");
        server.deliver(PEER, TestHost.UID, "h2");
        Chat.Msg h3 = server.deliver(PEER, TestHost.UID, "h3");

        // With key 0 as the anchor and no local rows yet, the SDK asks the server with
        // Long.MAX_VALUE as the upper key and returns all three answers. The contact's maxMsgId
        // then equals h3's key, which shows the answer was saved.
        assertEquals(Arrays.asList("h1", "h2", "h3"), history(0, true, 3, 0));
        List<Chat.ChatMsg> asked = server.requests(TestHost.UID, Chat.SubType.TYPE_REQ_HISTORY);
        assertEquals(1, asked.size());
        assertEquals(PEER, asked.get(0).getReqHistory().getToid());
        assertEquals(Long.MAX_VALUE, asked.get(0).getReqHistory().getLmaxMsgid());
        assertEquals(h3.getMsgkey(), (long) Model.load(Contact.class, "userid = ?", String.valueOf(PEER)).maxMsgId);

        // The three rows are now local, so two rows before h3 with offset 1 come from the database
        // (h1, h2) and the request count stays at 1.
        assertEquals(Arrays.asList("h1", "h2"), history(h3.getMsgkey(), true, 2, 1));
        assertEquals(1, server.requests(TestHost.UID, Chat.SubType.TYPE_REQ_HISTORY).size());

        // A sent anchor still in SEND_ING counts as not yet answered, so the SDK asks the server
        // again with h3's key as the upper bound. There are still only 3 local rows afterwards, so
        // the answer added no duplicates.
        assertEquals(Arrays.asList("h2", "h3"), history(h3.getMsgkey(), false, 2, 0));
        asked = server.requests(TestHost.UID, Chat.SubType.TYPE_REQ_HISTORY);
        assertEquals(2, asked.size());
        assertEquals(h3.getMsgkey(), asked.get(1).getReqHistory().getLmaxMsgid());
        assertEquals(3, SingleDao.getLastMessageByUid(PEER, 10, 0).size());
    }

    /** The first open after a connection asks ReqLatest above the local max key, answer saved; a reopen does not ask, one after connection_success does; hide; a group open asks nothing. */
    @Test
    public void openingSessionFetchesLatestOncePerConnection() {
        TestHost.startTalk(game, server);
        Chat.Msg h1 = server.deliver(PEER, TestHost.UID, "h1");
        // Fetching one row saves h1 locally, so the local max key is h1's when n1 and n2 arrive on
        // the server.
        history(0, true, 1, 0);
        server.deliver(PEER, TestHost.UID, "n1");
        Chat.Msg n2 = server.deliver(PEER, TestHost.UID, "n2");

        // The first open of the single session sends ReqLatest from the local max key (h1's),
        // which brings n1 and n2 into the database and moves maxMsgId to n2's key.
        SessionRecevier.send(String.valueOf(PEER), MessageSource.SINGLE, true);
        TestHost.idleUntil("the latest messages", () -> texts().size() == 3);
        assertEquals(Arrays.asList("h1", "n1", "n2"), texts());
        List<Chat.ChatMsg> asked = server.requests(TestHost.UID, Chat.SubType.TYPE_REQ_LATEST);
        assertEquals(1, asked.size());
        assertEquals(PEER, asked.get(0).getReqLatest().getToid());
        assertEquals(h1.getMsgkey(), asked.get(0).getReqLatest().getLmaxMsgid());
        assertEquals(n2.getMsgkey(), (long) Model.load(Contact.class, "userid = ?", String.valueOf(PEER)).maxMsgId);
        assertTrue(SessionRecevier.isCurrentSession(String.valueOf(PEER), MessageSource.SINGLE));
        assertFalse(SessionRecevier.isCurrentSession("20003", MessageSource.SINGLE));

        SessionRecevier.send(String.valueOf(PEER), MessageSource.SINGLE, true);
        // Waiting on openCount makes sure the reopen was handled before the ReqLatest count is
        // checked.
        TestHost.idleUntil("the reopen", () -> SessionRecevier.CURRENT_OPENED_SESSION.openCount == 2);
        history(0, true, 9, 0); // its ReqHistory goes out after any ReqLatest of the reopen
        assertEquals(1, server.requests(TestHost.UID, Chat.SubType.TYPE_REQ_LATEST).size());

        // After the connection_success broadcast, the next open counts as the first open of a new
        // connection and sends a second ReqLatest.
        TalkManager.INSTANCE.getContext().sendBroadcast(new Intent("connection_success"));
        SessionRecevier.send(String.valueOf(PEER), MessageSource.SINGLE, true);
        TestHost.idleUntil("the second ReqLatest", () -> server.requests(TestHost.UID, Chat.SubType.TYPE_REQ_LATEST).size() == 2);
        // Sending with false hides the session, after which it is no longer the current one.
        SessionRecevier.send(String.valueOf(PEER), MessageSource.SINGLE, false);
        TestHost.idleUntil("the hide", () -> !SessionRecevier.isCurrentSession(String.valueOf(PEER), MessageSource.SINGLE));

        // A group message row is saved first. Opening group 30001 and then asking for history must
        // still leave the ReqLatest count at 2.
        MessageHistory inGroup = new MessageHistory();
        inGroup.source = MessageSource.GROUP;
        inGroup.sessionId = "30001";
        inGroup.direction = MessageDirection.RECV_FROM_SERVER;
        inGroup.type = MessageType.C_TEXT;
        inGroup.save();
        SessionRecevier.send("30001", MessageSource.GROUP, true);
        TestHost.idleUntil("the group open", () -> SessionRecevier.isCurrentSession("30001", MessageSource.GROUP));
        history(0, true, 9, 0);
        assertEquals(2, server.requests(TestHost.UID, Chat.SubType.TYPE_REQ_LATEST).size());
    }

    /** Messages delivered while offline reach a registered Action2<Msg> right after auth, and a ReqHistory for their chat is sent; its answer converts whole. */
    @Test
    public void unreadMessagesDispatchedOnConnect() {
        // Both messages are delivered before the talk starts, so they are already waiting when the
        // client authenticates.
        server.deliver(PEER, TestHost.UID, "u1");
        Chat.Msg u2 = server.deliver(PEER, TestHost.UID, "u2");
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Registered before startTalk so that it is in place for the dispatch right after auth.
        // checkActionType returns true, so it takes every Chat.Msg.
        Action2<Chat.Msg> action = new Action2<Chat.Msg>(Chat.Msg.class) {
            @Override
            public boolean checkActionType(Chat.Msg message) {
                return true;
            }

            @Override
            public void onRecvNode(Chat.Msg message) {
                got.add(message.getText().toStringUtf8());
            }
        };
        final List<String> older = Collections.synchronizedList(new ArrayList<String>());
        // Converts each HistroyResult answer into MessageHistory rows and records their texts.
        Action2<Chat.HistroyResult> history = new Action2<Chat.HistroyResult>(Chat.HistroyResult.class) {
            @Override
            public boolean checkActionType(Chat.HistroyResult result) {
                return true;
            }

            @Override
            public void onRecvNode(Chat.HistroyResult result) {
                for (MessageHistory message : MessageHistory.getModulesFromNode(result)) {
                    older.add(message.text);
                }
            }
        };
        ActionEvent2.ACTIONS.add(action);
        ActionEvent2.ACTIONS.add(history);
        // The finally block removes both actions from the static ACTIONS list even if the wait
        // fails, so they do not receive nodes in later tests.
        try {
            TestHost.startTalk(game, server);
            TestHost.idleUntil("the unread messages and the history answer", () -> got.size() == 2 && !older.isEmpty());
        } finally {
            ActionEvent2.ACTIONS.remove(action);
            ActionEvent2.ACTIONS.remove(history);
        }
        assertEquals(Arrays.asList("u1", "u2"), got);
        // The history answer holds only u1, because the request's upper key is u2's and u2 itself
        // is not returned.
        assertEquals(Arrays.asList("u1"), older);
        Chat.ReqHistory asked = server.requests(TestHost.UID, Chat.SubType.TYPE_REQ_HISTORY).get(0).getReqHistory();
        assertEquals(u2.getMsgkey(), asked.getLmaxMsgid());
        assertEquals(TestHost.UID, asked.getId());
        assertEquals(PEER, asked.getToid());
    }

    /**
     * Runs getHistoryMessage for the chat with PEER after a message of that key, received or sent
     * and not yet answered, and returns the texts it answers with.
     */
    private static List<String> history(long msgKey, boolean received, int count, int offset) {
        // The answer is passed through an AtomicReference that idleUntil polls. A failure is
        // reported as the single text "failed".
        final AtomicReference<List<String>> answer = new AtomicReference<List<String>>();
        MessageHistory last = new MessageHistory();
        last.source = MessageSource.SINGLE;
        last.sessionId = String.valueOf(PEER);
        last.msgKey = msgKey;
        // A received anchor is marked SEND_SUCCESS and a sent one SEND_ING, the not-yet-answered
        // state that makes the SDK ask the server.
        last.direction = received ? MessageDirection.RECV_FROM_SERVER : MessageDirection.SEND_TO_SERVER;
        last.status = received ? MessageStatus.SEND_SUCCESS : MessageStatus.SEND_ING;
        MessageUtils.INSTANCE.getHistoryMessage(new MessageModel(last), count, new IGetHistoryMessage() {
            public void onGetFailed(int count) {
                answer.set(Collections.singletonList("failed"));
            }

            public void onGetMessageHistory(List<MessageModel> models) {
                List<String> texts = new ArrayList<String>();
                for (MessageModel model : models) {
                    texts.add(model.getText());
                }
                answer.set(texts);
            }
        }, offset);
        TestHost.idleUntil("the history answer", () -> answer.get() != null);
        return answer.get();
    }

    private static List<String> texts() {
        List<String> texts = new ArrayList<String>();
        // At most 10 of PEER's rows are read from offset 0, which is more than any test here
        // stores.
        for (MessageModel model : SingleDao.getLastMessageByUid(PEER, 10, 0)) {
            texts.add(model.getText());
        }
        return texts;
    }
}
