package com.meltavex.sdk.talk.actions.action.message;

import client.net.chat.Chat;

import com.meltavex.sdk.talk.ResponsableNodeMessage2;

/**
 * A chat message sent with retry: ActionEvent2 resends it on failure or timeout for up to four
 * minutes, then gives status 3 (failed) or 5 (timeout). Reporting those to the action is left to
 * onStatusChanged overrides, as MessageModel.send does; the SR goes to the action directly.
 */
public class ChatResponsableMessage2 extends ResponsableNodeMessage2<Chat.Msg, Chat.SR> {

    public ChatResponsableMessage2(Chat.Msg node, BaseSendAction2 action) {
        super(node, action, true);
    }

    /**
     * A resend goes out as the RETRY variant of its type, so the server can tell it from a new
     * message.
     */
    @Override
    public void onRetry(int retryCount) {
        Chat.Msg node = getNode();
        Chat.MsgType type = node.getMsgType();
        if (type == Chat.MsgType.T_CHAT) {
            type = Chat.MsgType.T_CHAT_RETRY;
        } else if (type == Chat.MsgType.T_GROUP) {
            type = Chat.MsgType.T_GROUP_RETRY;
        }
        if (type != node.getMsgType()) {
            setNode(node.toBuilder().setMsgType(type).build());
        }
    }
}
