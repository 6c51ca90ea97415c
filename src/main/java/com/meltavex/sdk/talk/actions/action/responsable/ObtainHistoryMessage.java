package com.meltavex.sdk.talk.actions.action.responsable;

import client.net.ProtocolFactory;
import client.net.chat.Chat;

import com.meltavex.sdk.talk.ResponseActionHandler2;
import com.meltavex.sdk.talk.TalkManager;

import java.util.List;

/**
 * Handles the HistroyResult answering one ReqHistory (a page of a chat below a key).
 */
public abstract class ObtainHistoryMessage extends ResponseActionHandler2<Chat.ReqHistory, Chat.HistroyResult> {

    /** Messages asked for per page, as ProtocolFactory.buildReqHistory does. */
    public static final int MSG_COUNT = 15;

    /** Set when a result has been taken, so the request is answered once. */
    private boolean mAnswered = false;

    public ObtainHistoryMessage() {
        super(Chat.HistroyResult.class);
    }

    /**
     * The request for the page of the chat with id below msgKey.
     */
    public static Chat.ReqHistory createNode(long id, long msgKey) {
        return ProtocolFactory.getInstance().buildReqHistoryMessage(TalkManager.INSTANCE.getUserId(), id,
                msgKey, MSG_COUNT);
    }

    /**
     * Runs on the receiving thread. A result answers this request when all its messages belong to
     * the requested chat; an empty one answers any waiting request.
     */
    @Override
    public synchronized boolean checkActionType(Chat.HistroyResult result) {
        if (mAnswered || !ObtainMessage2.isOfChat(result.getMsgList(), getRequestNode().getToid())) {
            return false;
        }
        mAnswered = true;
        return true;
    }

    @Override
    public void onProcessNode(Chat.HistroyResult node) {
        onRecvMessages(node.getMsgList());
    }

    /** Runs on the talk event thread with the result's messages (possibly none). */
    public abstract void onRecvMessages(List<Chat.Msg> messageList);
}
