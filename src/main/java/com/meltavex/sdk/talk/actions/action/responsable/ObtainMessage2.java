package com.meltavex.sdk.talk.actions.action.responsable;

import client.net.ProtocolFactory;
import client.net.chat.Chat;

import com.meltavex.sdk.talk.ResponseActionHandler2;
import com.meltavex.sdk.talk.TalkManager;

import java.util.List;

/**
 * Handles the LatestResult answering one ReqLatest (the messages of a chat above a key).
 */
public abstract class ObtainMessage2 extends ResponseActionHandler2<Chat.ReqLatest, Chat.LatestResult> {

    /** Messages asked for per request, the page size ProtocolFactory.buildReqHistory uses. */
    public static final int MSG_COUNT = 15;

    /** Set when a result has been taken, so the request is answered once. */
    private boolean mAnswered = false;

    public ObtainMessage2() {
        super(Chat.LatestResult.class);
    }

    /**
     * The request for the messages of the chat with id whose keys are above maxKey.
     */
    public static Chat.ReqLatest createNode(long id, long maxKey) {
        return ProtocolFactory.getInstance().buildReqLatestMessage(TalkManager.INSTANCE.getUserId(), id,
                maxKey, MSG_COUNT);
    }

    /**
     * Runs on the receiving thread. A result answers this request when all its messages belong to
     * the requested chat; an empty one carries nothing to tell, so it answers any waiting request.
     */
    @Override
    public synchronized boolean checkActionType(Chat.LatestResult result) {
        if (mAnswered || !isOfChat(result.getMsgList(), getRequestNode().getToid())) {
            return false;
        }
        mAnswered = true;
        return true;
    }

    @Override
    public void onProcessNode(Chat.LatestResult node) {
        onRecvMessages(node.getMsgList());
    }

    /** Runs on the talk event thread with the result's messages (possibly none). */
    public abstract void onRecvMessages(List<Chat.Msg> messageList);

    /** The request failed or timed out for good (called by ReqLatestNodeMessage). */
    protected void onRequestFailed() {
    }

    /** True when every message was sent by or to peer. */
    static boolean isOfChat(List<Chat.Msg> messages, long peer) {
        for (Chat.Msg msg : messages) {
            if (msg.getFrom() != peer && msg.getTo() != peer) {
                return false;
            }
        }
        return true;
    }
}
