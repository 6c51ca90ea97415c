package com.meltavex.sdk.talk.actions.action.message;

/**
 * Reads what the local database knows about a chat.
 */
public interface IGetLocalMsgInfo {

    /**
     * The highest msg key stored locally for the chat with uid, 0 when there is none.
     */
    public long getLocalMaxMsgId(long uid);
}
