package com.meltavex.sdk.talk.actions.action.message;

import client.net.chat.Chat;

import com.meltavex.sdk.talk.actions.action.responsable.ObtainMessage2;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.orm.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Latest messages of one chat: marks the chat as downloading from creation until the answer is
 * saved or the request fails.
 */
public class ObtainMessageImpl2 extends ObtainMessage2 {

    private final long mId;
    private final MessageSource mSource;

    public ObtainMessageImpl2(long id, MessageSource source, boolean addUnread) {
        mId = id;
        mSource = source;
        MessageProcessorImpl.startDownload(source, id);
    }

    /**
     * Saves the messages (rows already stored are not stored twice), moves the contact's max msg
     * key up to the highest received, and ends the download.
     */
    @Override
    public void onRecvMessages(List<Chat.Msg> messageList) {
        try {
            ArrayList<MessageHistory> histories = new ArrayList<MessageHistory>(messageList.size());
            for (Chat.Msg msg : messageList) {
                histories.addAll(MessageHistory.getModulesFromNode(msg));
            }
            if (histories.isEmpty()) {
                return;
            }
            Model.transactionSave(histories);
            if (mSource != MessageSource.SINGLE) {
                return;
            }
            long maxKey = 0;
            for (MessageHistory history : histories) {
                maxKey = Math.max(maxKey, history.msgKey);
            }
            Contact contact = Model.load(Contact.class, "userid = ?", String.valueOf(mId));
            if (contact != null && (contact.maxMsgId == null || contact.maxMsgId < maxKey)) {
                contact.maxMsgId = maxKey;
                contact.save();
            }
        } finally {
            MessageProcessorImpl.endDownload(mSource, mId);
        }
    }

    @Override
    protected void onRequestFailed() {
        MessageProcessorImpl.endDownload(mSource, mId);
    }
}
