package com.meltavex.sdk.talk.actions.action.responsable;

import client.net.chat.Chat;

import com.meltavex.sdk.talk.ResponsableNodeMessage2;

/**
 * Sends a ReqHistory once (no retry), so status 3 (send failed) or 5 (timeout) reaches
 * onStatusChanged as the final outcome; its HistroyResult goes to the ObtainHistoryMessage.
 */
public class ReqHistoryNodeMessage extends ResponsableNodeMessage2<Chat.ReqHistory, Chat.HistroyResult> {

    public ReqHistoryNodeMessage(Chat.ReqHistory node, ObtainHistoryMessage obtain) {
        super(node, obtain, false);
    }
}
