package com.meltavex.sdk.talk.actions.action.message;

import client.net.chat.Chat;

import com.meltavex.sdk.talk.ResponseActionHandler2;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.models.MessageModel;

/**
 * Handles the server's SR for one sent message: the SR with the message's local id carries the
 * key the server stored it under.
 */
public abstract class BaseSendAction2 extends ResponseActionHandler2<Chat.Msg, Chat.SR> {

    /**
     * The local max msg key of a single chat is the maxMsgId of the peer's contact (0 without one).
     */
    public static final IGetLocalMsgInfo SINGLE_CHAT_PENGMSG_IMPL = new IGetLocalMsgInfo() {
        @Override
        public long getLocalMaxMsgId(long uid) {
            Contact contact = Model.load(Contact.class, "userid = ?", String.valueOf(uid));
            return contact == null || contact.maxMsgId == null ? 0 : contact.maxMsgId;
        }
    };

    private final MessageModel mModel;

    /** Set when an SR has been taken, so a second SR (after a resend) is not handled again. */
    private boolean mAnswered = false;

    public BaseSendAction2(MessageModel model) {
        super(Chat.SR.class);
        mModel = model;
    }

    /**
     * Runs on the receiving thread: takes the first SR whose local id is this message's.
     */
    @Override
    public synchronized boolean checkActionType(Chat.SR sr) {
        if (mAnswered || !String.valueOf(sr.getLocalid()).equals(mModel.getLocalId())) {
            return false;
        }
        mAnswered = true;
        return true;
    }

    /**
     * Puts the server's keys on the message (onSendSuccess saves it), moves the chat's local max
     * key up to it, then reports.
     */
    @Override
    public void onProcessNode(Chat.SR sr) {
        MessageHistory history = mModel.getMessageHistory();
        history.msgKey = sr.getMsgkey();
        history.lastMsgKey = sr.getLastMsgKey();
        if (history.source == MessageSource.SINGLE) {
            Contact contact = Model.load(Contact.class, "userid = ?", history.sessionId);
            if (contact != null) {
                long localMax = contact.maxMsgId == null ? 0 : contact.maxMsgId;
                // Only when the server's previous key is already here; otherwise the next latest
                // request must still fetch the messages in between.
                if (sr.getLastMsgKey() <= localMax && sr.getMsgkey() > localMax) {
                    contact.maxMsgId = sr.getMsgkey();
                    contact.save();
                }
            }
        }
        onSendSuccess();
        onUpdate();
    }

    /** The server stored the message; its keys are already set on the model. */
    public abstract void onSendSuccess();

    public abstract void onSendFailed(boolean networkError);

    /** The message changed and its session should be shown again. */
    public abstract void onUpdate();
}
