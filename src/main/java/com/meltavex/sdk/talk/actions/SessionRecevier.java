/*
 * Tracks which chat session the UI is showing and fetches the newest messages the first time a
 * session is opened. Screens call send to broadcast a show or hide event, and onReceive moves the
 * work into a database request. There, checkSession finds or adds the session's entry in
 * OPENED_SESSION. On the first show of a single-chat session that has stored messages, the newest
 * messages are requested from the server starting at the local maximum key. CURRENT_OPENED_SESSION
 * mirrors the last shown session for isCurrentSession, and a "connection_success" broadcast resets
 * every open count so that the next show fetches again.
 */
package com.meltavex.sdk.talk.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import client.net.chat.Chat;

import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.actions.action.message.BaseSendAction2;
import com.meltavex.sdk.talk.actions.action.message.IGetLocalMsgInfo;
import com.meltavex.sdk.talk.actions.action.message.MessageProcessorImpl;
import com.meltavex.sdk.talk.actions.action.message.ObtainMessageImpl2;
import com.meltavex.sdk.talk.actions.action.responsable.ObtainMessage2;
import com.meltavex.sdk.talk.actions.action.responsable.ReqLatestNodeMessage;
import com.meltavex.sdk.talk.db.BaseTalkDao;
import com.meltavex.sdk.talk.db.MessageDirection;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.MessageStatus;
import com.meltavex.sdk.talk.db.MessageType;
import com.meltavex.sdk.talk.eventhandler.SampleDBUIRequest;
import com.meltavex.sdk.talk.eventhandler.actions.DBEvent;
import com.meltavex.sdk.talk.utils.L;
import com.meltavex.sdk.talk.utils.T;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionRecevier extends BroadcastReceiver {
    // Action
    public static final String ACTION = "com.meet.right.talk.SESSION";

    // Key
    public static final String SESSION_ID = "session_id";
    public static final String SESSION_SHOWN = "session_shown";
    public static final String SESSION_TYPE = "session_type";

    // 初始化为空
    public static final OpenedSession CURRENT_OPENED_SESSION = new OpenedSession();
    /**
     * Holds every session shown so far, with its open count; entries are only ever added here,
     * never removed.
     */
    public static final List<OpenedSession> OPENED_SESSION = Collections.synchronizedList(new ArrayList<OpenedSession>());

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only these two actions are handled; any other broadcast is ignored.
        if (ACTION.equals(intent.getAction())) {
            SampleDBUIRequest request = new SampleDBUIRequest() {
                @Override
                public void onDbOperationFinishInUI() {
                    // nothing to do
                }

                @Override
                public void dbOperation() {
                    String sessionId = intent.getStringExtra(SESSION_ID);
                    // SESSION_TYPE must hold a MessageSource constant name, as send writes it; a
                    // missing or unknown value makes valueOf throw.
                    final MessageSource sessionSource = MessageSource.valueOf(intent
                            .getStringExtra(SESSION_TYPE));
                    // A missing SESSION_SHOWN extra counts as a show.
                    Boolean isShow = intent.getBooleanExtra(SESSION_SHOWN, true);
                    L.v("OpenedSession receiver onRecv(id:%s, type:%s, isShow:%b)",
                            sessionId, sessionSource.name(), isShow);
                    if (isShow) {
                        OpenedSession session = checkSession(sessionId, sessionSource);

                        // The fetch logic runs only while openCount is 0, for example after a
                        // connection reset; later shows only increment it.
                        if (session.openCount == 0) {
                            L.v("第一次进入(sessionId = %s, type = %s)", sessionId,
                                    sessionSource.name());
                            IGetLocalMsgInfo localMsgInfo = BaseSendAction2.SINGLE_CHAT_PENGMSG_IMPL;
                            // The session id is parsed as a number for every source, so a
                            // non-numeric id throws before the source check below.
                            final long id = Long.parseLong(sessionId);
                            // Counts the session's messages that are not C_WEAK and were either
                            // received or sent successfully; pending and failed sends do not
                            // count.
                            String sql = "select COUNT(*) from history where to_id = ? and msg_source = " +
                                    "? and " +
                                    "type <> ? and ((direction = ? and status = ?) or direction = ?)";
                            String[] params = {
                                    sessionId,
                                    sessionSource.name(),
                                    MessageType.C_WEAK.name(),
                                    MessageDirection.SEND_TO_SERVER.name(),
                                    MessageStatus.SEND_SUCCESS.name(),
                                    MessageDirection.RECV_FROM_SERVER.name()
                            };
                            long count = BaseTalkDao.queryLong(sql, params);
                            T.v("session msg count :%d", count);
                            // Sessions with no such messages, or already downloading, are not
                            // fetched here; nor are group sessions, which have no local max key.
                            if (sessionSource == MessageSource.SINGLE
                                    && !MessageProcessorImpl.isDownloading(sessionSource, id) && 0 < count) {
                                // 请求最新消息
                                Chat.ReqLatest reqLatest = ObtainMessage2.createNode(id,
                                        // 获取最大消息key
                                        localMsgInfo.getLocalMaxMsgId(id)
                                );
                                // After the base handler processes the reply, TalkManager is
                                // notified of an update for this session.
                                new ReqLatestNodeMessage(reqLatest, new ObtainMessageImpl2(id,
                                        sessionSource, false) {
                                    @Override
                                    public void onRecvMessages(List<Chat.Msg> messageList) {
                                        super.onRecvMessages(messageList);
                                        TalkManager.INSTANCE.onUpdate(sessionSource, id);
                                    }
                                }).send();
                            }

                        }
                        // The count rises even when no fetch was sent, so later shows before the
                        // next connection reset skip the fetch.
                        session.openCount++;
                        // Copies the shown session into the shared holder that isCurrentSession
                        // reads.
                        CURRENT_OPENED_SESSION.id = sessionId;
                        CURRENT_OPENED_SESSION.source = sessionSource;
                        CURRENT_OPENED_SESSION.openCount = session.openCount;
                    } else {
                        // Hiding clears only the id; source and openCount keep their last values.
                        CURRENT_OPENED_SESSION.id = "";
                    }
                }
            };
            DBEvent.sendDbRequest(request);
        } else if ("connection_success".equals(intent.getAction())) {
            // 当成功连接上服务端之后，将所有的会话进入次数清零
            SampleDBUIRequest request = new SampleDBUIRequest() {
                @Override
                public void onDbOperationFinishInUI() {
                    // nothing to do
                }

                @Override
                public void dbOperation() {
                    // Only the counts are reset and the entries stay, so each session fetches
                    // again on its next show.
                    for (OpenedSession session : OPENED_SESSION) {
                        session.openCount = 0;
                    }
                }
            };
            DBEvent.sendDbRequest(request);
        }
    }

    /**
     * Broadcasts through the context held by TalkManager; onReceive later handles the event.
     */
    public static void send(String sessionId, MessageSource source, boolean isShow) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(SESSION_ID, sessionId);
        intent.putExtra(SESSION_TYPE, source.name());
        intent.putExtra(SESSION_SHOWN, isShow);
        TalkManager.INSTANCE.getContext().sendBroadcast(intent);
    }


    /**
     * 当 session ID 和type 都相同的时候，用于验证该session是否已经被open过
     */
    public static boolean isCurrentSession(String sessionId, MessageSource source) {
        // Returns true only when both id and source match and the session has been shown at least
        // once.
        return CURRENT_OPENED_SESSION.id.equals(sessionId)
                && CURRENT_OPENED_SESSION.source.equals(source)
                && CURRENT_OPENED_SESSION.openCount > 0;
    }


    /**
     * 检查当前显示的session是否存在列表中，不存在则添加，返回值都是当前已经存在的数据
     */
    private static OpenedSession checkSession(String sessionId, MessageSource source) {
        // A linear search that matches both id and source, so the same id under two sources gets
        // two entries.
        for (OpenedSession session : OPENED_SESSION) {
            if (session.id.equals(sessionId) && session.source == source) {
                return session;
            }
        }
        OpenedSession session = new OpenedSession(sessionId, source);
        OPENED_SESSION.add(session);
        return session;
    }

}
