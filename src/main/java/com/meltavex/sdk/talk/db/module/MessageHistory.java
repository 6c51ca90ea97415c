/*
 * Stores one chat message row and converts between it and the protobuf Chat.Msg message.
 * getTemplateFromNode builds an unsaved row from an incoming single-chat message and resolves or
 * creates the speaker Contact; it returns null for group messages. getMessageNode builds the
 * outgoing Chat.Msg from a row. The save hooks keep msg_key values consistent: before a save, an
 * outgoing message takes its key from the pending-message tracker or from its own stored row.
 * After a successful send, the key is passed to later in-flight messages, the Session is
 * refreshed, and paired image-exchange messages are linked. needInsert removes duplicates by
 * local_id and direction.
 */
package com.meltavex.sdk.talk.db.module;

import android.text.TextUtils;
import android.util.Pair;

import client.net.chat.Chat;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.actions.IObtainHistory;
import com.meltavex.sdk.talk.actions.action.message.BaseSendAction2;
import com.meltavex.sdk.talk.db.BaseTalkDao;
import com.meltavex.sdk.talk.db.MessageDirection;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.MessageStatus;
import com.meltavex.sdk.talk.db.MessageType;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.db.orm.annotation.Column;
import com.meltavex.sdk.talk.db.orm.annotation.Table;
import com.meltavex.sdk.talk.db.orm.query.Select;
import com.meltavex.sdk.talk.db.orm.query.Update;
import com.meltavex.sdk.talk.utils.T;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息
 */
@Table("history")
public final class MessageHistory extends Model implements IObtainHistory {

    /**
     * Values stored in voiceState; a new message starts as unplayed.
     */
    public static final String VOICE_PLAYED = "voice_played";
    public static final String VOICE_UNPLAYED = "voice_unplayed";

    /**
     * For outgoing messages, onBeginSave fills this with the current user's own contact when it is
     * unset.
     */
    @Column("contact")
    public Contact speaker;

    @Column(value = "direction", notNull = true)
    public MessageDirection direction;

    @Column(value = "msg_source", notNull = true)
    public MessageSource source;

    @Column("img_url")
    public String imgUrl;

    @Column("thumb_image_url")
    public String thumbImageUrl;

    @Column("local_image_url")
    public String localImageUrl;

    @Column("sender_head_url")
    public String senderHeadUrl;

    @Column("img_large_width")
    public int imgWidth;

    @Column("img_large_height")
    public int imgHeight;

    @Column(value = "type", notNull = true)
    public MessageType type;

    @Column("text")
    public String text;

    @Column("status")
    public MessageStatus status;

    @Column("voice_state")
    public String voiceState = VOICE_UNPLAYED;

    /**
     * Defaults to the creation time in milliseconds; getTemplateFromNode replaces it with the
     * server time when the node carries one.
     */
    @Column(value = "time_stamp", notNull = true)
    public long timeStamp = System.currentTimeMillis();

    /**
     * Must stay a decimal long, because getMessageNode parses it. needInsert matches on it to find
     * duplicates, and clone assigns a new one so a copy is never treated as its source.
     */
    @Column("local_id")
    public String localId = String.valueOf(System.nanoTime());

    /**
     * -1 for locally created rows until onBeginSave assigns a key; rows parsed from a node get 0
     * when the node has no key.
     */
    @Column("msg_key")
    public long msgKey = -1;

    @Column("removed")
    public boolean isRemoveFromList = false;

    @Column("deleted")
    public boolean isDeleted = false;

    /**
     * Peer user id as decimal text. getFromAndToUid and getMessageNode parse it with
     * Long.parseLong, so a non-numeric value throws NumberFormatException there.
     */
    @Column(value = "to_id", notNull = true)
    public String sessionId = null;

    @Column("last_msg_key")
    public long lastMsgKey = 0;

    @Column("fname")
    public String fname = "";

    @Column("rich_text")
    public String richText;

    /**
     * onAfterSave changes 1 to 2 once the partner image message is found as sent.
     */
    @Column("exchange_flag")
    public int exchangeFlag = 0;

    @Column("exchange_msg_id")
    public long exchangeMsgId = 0;

    @Column("exchange_mosaic_img_url")
    public String exchangeMosaicImgUrl;

    @Column("voice_url")
    public String voiceUrl;

    @Column("voice_duration")
    public int voiceDuration;

    @Column("local_voice_url")
    public String localVoiceUrl;

    /**
     * Example: if the own id is 10 and sessionId is "20", SEND_TO_SERVER gives (10, 20) and every
     * other direction gives (20, 10).
     */
    public Pair<Long, Long> getFromAndToUid() {
        assert (!TextUtils.isEmpty(sessionId));
        long from, to;
        from = TalkManager.INSTANCE.getUserId();
        to = Long.parseLong(sessionId);
        Pair<Long, Long> pair;
        switch (direction) {
            case SEND_TO_SERVER:
                pair = Pair.create(from, to);
                break;
            default:
                pair = Pair.create(to, from);
                break;
        }
        return pair;
    }

    public Chat.Msg getMessageNode() {
        return getMessageNode(false);
    }

    /**
     * Sender, recipient, local id and time come from this row and TalkManager. Content types
     * outside the listed cases are sent as C_TEXT. SINGLE source maps to T_CHAT, or T_CHAT_RETRY
     * when isRetry is true; any other source maps to the group types.
     */
    public Chat.Msg getMessageNode(boolean isRetry) {
        Chat.Msg.Builder builder = Chat.Msg.newBuilder();
        Chat.ContentType contentType;
        switch (type) {
            case C_TEXT:
                contentType = Chat.ContentType.C_TEXT;
                break;
            case C_IMG:
                contentType = Chat.ContentType.C_IMG;
                break;
            case C_VOICE:
                contentType = Chat.ContentType.C_VOICE;
                break;
            case C_EMJ:
                contentType = Chat.ContentType.C_EMJ;
                break;
            case C_WEAK:
                contentType = Chat.ContentType.C_WEAK;
                break;
            case C_RICHTEXT:
                contentType = Chat.ContentType.C_RICHTEXT;
                break;
            default:
                contentType = Chat.ContentType.C_TEXT;
                break;
        }
        builder.setContentType(contentType);
        builder.setFrom(TalkManager.INSTANCE.getUserId());
        builder.setTo(Long.parseLong(sessionId));
        if (fname != null) {
            builder.setFname(ByteString.copyFromUtf8(fname));
        }
        Chat.MsgType msgType;
        if (source == MessageSource.SINGLE) {
            if (isRetry) {
                msgType = Chat.MsgType.T_CHAT_RETRY;
            } else {
                msgType = Chat.MsgType.T_CHAT;
            }
        } else if (isRetry) {
            msgType = Chat.MsgType.T_GROUP_RETRY;
        } else {
            msgType = Chat.MsgType.T_GROUP;
        }
        builder.setMsgType(msgType);
        // Throws NumberFormatException if localId is not a decimal long.
        builder.setLocalid(Long.parseLong(localId));
        builder.setTime(timeStamp);

        // Text is written for every content type; the switch below adds only that type's payload
        // fields.
        builder.setText(ByteString.copyFromUtf8(text));
        switch (contentType) {
            case C_TEXT:
                break;
            case C_IMG:
                builder.setImgMainUrl(ByteString.copyFromUtf8(thumbImageUrl));
                builder.setImgLargeUrl(ByteString.copyFromUtf8(imgUrl));
                builder.setImgLargeWidth(imgWidth);
                builder.setImgLargeHeight(imgHeight);
                break;
            case C_VOICE:
                builder.setVoiceUrl(ByteString.copyFromUtf8(voiceUrl));
                builder.setVoiceDuration(voiceDuration);
                break;
            case C_EMJ:
                builder.setText(ByteString.copyFromUtf8(text));
                break;
            case C_WEAK:
                builder.setText(ByteString.copyFromUtf8(text));
                break;
            case C_RICHTEXT:
                builder.setRichText(ByteString.copyFromUtf8(richText));
                break;
        }
        // The sender avatar is included only when TalkManager has a non-empty one.
        if (!TextUtils.isEmpty(TalkManager.INSTANCE.getUserHeadUrl())) {
            builder.setSenderHeadUrl(ByteString.copyFromUtf8(TalkManager.INSTANCE.getUserHeadUrl()));
        }
        return builder.build();
    }

    /**
     * Makes the copy a new unsaved message: the id is cleared, a new localId is assigned, the
     * removed and deleted flags are reset, and the speaker is cloned so edits to it do not touch
     * the source contact.
     */
    @Override
    public MessageHistory clone() {
        MessageHistory history = null;
        try {
            history = (MessageHistory) super.clone();
            history.isDeleted = false;
            history.isRemoveFromList = false;
            history.localId = String.valueOf(System.nanoTime());
            if (speaker != null) {
                history.speaker = speaker.clone();
            }
            history.setId(null);
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return history;
    }

    @Override
    public void onBeginSave(boolean isInsert) {
        super.onBeginSave(isInsert);
        // Only outgoing messages that are not C_WEAK get a key here. SEND_ING takes the largest
        // local message id the pending tracker has for this session. SEND_FAILED re-reads the key
        // already stored in its own row, so a failed message keeps its earlier key across saves.
        // Other statuses keep msgKey as it is.
        if (direction == MessageDirection.SEND_TO_SERVER && type != MessageType.C_WEAK) {
            switch (status) {
                case SEND_ING:
                    msgKey = BaseSendAction2.SINGLE_CHAT_PENGMSG_IMPL.getLocalMaxMsgId(Long.parseLong(sessionId));
                    lastMsgKey = msgKey;
                    break;
                case SEND_FAILED:
                    msgKey = BaseTalkDao.queryLong("select msg_key from history where Id = ?",
                            new String[]{String.valueOf(getId())});
                    lastMsgKey = msgKey;
                    break;
            }
        }

        // Loaded by the current user's id, so an outgoing message is attributed to the user's own
        // contact row.
        if (direction == MessageDirection.SEND_TO_SERVER && speaker == null) {
            speaker = Contact.load(Contact.class, "userid = ?", TalkManager.INSTANCE.getUserId());
        }

        // This runs before the row itself is inserted. Example: a new SEND_ING message given key
        // 57 sets msg_key to 57 on every weak message in its session that still has key 0.
        if (isInsert) {
            //把该会话中尚无 msg_key 的 weak 消息补上当前 msgKey
            new Update(MessageHistory.class).set("msg_key = ?", msgKey)
                    .where("msg_key = ? and type = ? and to_id = ?", 0, MessageType.C_WEAK, sessionId).execute();
        }
    }

    @Override
    public void onAfterSave(boolean isInsert) {
        super.onAfterSave(isInsert);

        //后续仍在发送中的消息沿用当前 msgKey
        if (status == MessageStatus.SEND_SUCCESS && direction == MessageDirection.SEND_TO_SERVER && type != MessageType.C_WEAK) {
            // Later rows (Id greater than this one) in the same session and source that are still
            // SEND_ING are given this message's key once it succeeds.
            new Update(MessageHistory.class).set("msg_key = ?", msgKey).where("Id > ? and status = ? and direction = ? and to_id = ? and msg_source = ?",
                    getId(), MessageStatus.SEND_ING, MessageDirection.SEND_TO_SERVER, sessionId, source)
                    .execute();
        }


        // Runs after every save, so the session summary always reflects the latest saved message.
        Session.updateSession(this);

        //有图交换消息：两条消息互相回填交换状态
        if (type == MessageType.C_IMG && status == MessageStatus.SEND_SUCCESS) {
            switch (exchangeFlag) {
                case 1:
                    //判断第二个消息是否已经到达
                    MessageHistory secondMsg = MessageHistory.load(MessageHistory.class, "exchange_msg_id = ? and status = ?", msgKey, MessageStatus.SEND_SUCCESS);
                    if (secondMsg != null) {
                        exchangeFlag = 2;
                        // This save re-enters onAfterSave with flag 2, so case 2 then runs for
                        // this message and looks up the row whose msg_key equals exchangeMsgId.
                        save();
                    }
                    break;
                case 2:
                    //回补第一个消息的交换状态
                    MessageHistory firstMsg = MessageHistory.load(MessageHistory.class, "msg_key = ? and status = ?", exchangeMsgId, MessageStatus.SEND_SUCCESS);
                    // The != 2 check ends the recursion: firstMsg.save() re-enters this hook for firstMsg
                    // with flag 2.
                    if (firstMsg != null && firstMsg.exchangeFlag != 2) {
                        firstMsg.exchangeFlag = 2;
                        firstMsg.save();
                        TalkManager.INSTANCE.reloadMessageBroadcast(firstMsg);
                    }
                    break;
            }
        }

    }

    @Override
    public void onQueryFinish() {
        super.onQueryFinish();
    }

    @Override
    public boolean needInsert() {
        // Example: a second save of an outgoing message with localId "123" finds the first row. It
        // takes over that row's id and saves as an update, and false is returned so no duplicate
        // is inserted. An incoming duplicate is dropped without any write.
        MessageHistory old = new Select().from(MessageHistory.class)
                .where("local_id = ? and direction = ?", localId, direction)
                .executeSingle();
        if (old != null) {
            if (direction == MessageDirection.SEND_TO_SERVER) {
                setId(old.getId());
                save();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Optional node fields that are absent become 0 or an empty string, and a missing time becomes
     * the current time. Example: if the own id is 10, a message from 10 to 20 becomes
     * SEND_TO_SERVER with session "20". A message from 20 to 10 becomes RECV_FROM_SERVER with
     * session "20" and speaker 20. Every parsed message is marked SEND_SUCCESS.
     */
    public static MessageHistory getTemplateFromNode(Chat.Msg node) {
        Chat.ContentType contentType = node.getContentType();
        long toUid = node.getTo();
        long fromUid = node.getFrom();
        long time = System.currentTimeMillis();
        if (node.hasTime()) {
            time = node.getTime();
        }
        long msgkey = 0;
        if (node.hasMsgkey()) {
            msgkey = node.getMsgkey();
        }
        long lastMsgkey = 0;
        if (node.hasLastMsgkey()) {
            lastMsgkey = node.getLastMsgkey();
        }
        String fname = "";
        if (node.hasFname()) {
            fname = node.getFname().toStringUtf8();
        }

        // With no local id in the node, localId is stored as "0".
        long localId = 0;
        if (node.hasLocalid()) {
            localId = node.getLocalid();
        }
        String text = "";
        if (node.hasText()) {
            text = node.getText().toStringUtf8();
        }
        String senderHeadUrl = "";
        if (node.hasSenderHeadUrl()) {
            senderHeadUrl = node.getSenderHeadUrl().toStringUtf8();
        }
        String imageUrl = "";
        if (node.hasImgLargeUrl()) {
            imageUrl = node.getImgLargeUrl().toStringUtf8();
        }
        String thumbImageUrl = "";
        if (node.hasImgMainUrl()) {
            thumbImageUrl = node.getImgMainUrl().toStringUtf8();
        }

        int imageLargeWidth = 0;
        if (node.hasImgLargeWidth()) {
            imageLargeWidth = node.getImgLargeWidth();
        }
        int imageLargeHeight = 0;
        if (node.hasImgLargeHeight()) {
            imageLargeHeight = node.getImgLargeHeight();
        }
        int exchangeFlag = 0;
        if (node.hasExchangeFlag()) {
            exchangeFlag = node.getExchangeFlag();
        }
        long exchangeMsgId = 0;
        if (node.hasExchangeMsgId()) {
            exchangeMsgId = node.getExchangeMsgId();
        }
        String exchangeMosaicImgUrl = "";
        if (node.hasExchangeMosaicImgUrl()) {
            exchangeMosaicImgUrl = node.getExchangeMosaicImgUrl().toStringUtf8();
        }
        String voiceUrl = "";
        if (node.hasVoiceUrl()) {
            voiceUrl = node.getVoiceUrl().toStringUtf8();
        }

        int voiceDuration = 0;
        if (node.hasVoiceDuration()) {
            voiceDuration = node.getVoiceDuration();
        }
        String richText = "";
        if (node.hasRichText()) {
            richText = node.getRichText().toStringUtf8();
        }
        MessageHistory msg = new MessageHistory();
        // Message types not listed in the switch are treated as single chat.
        MessageSource source = MessageSource.SINGLE;
        switch (node.getMsgType()) {
            case T_CHAT:
            case T_CHAT_SELF:
            case T_CHAT_RETRY:
                source = MessageSource.SINGLE;
                break;
            case T_GROUP:
            case T_GROUP_SELF:
            case T_GROUP_RETRY:
                source = MessageSource.GROUP;
                break;
        }
        if (source == MessageSource.GROUP) {
            msg = null;
        } else {
            MessageDirection msgDirection;
            long sessionId;
            long speakerId;
            if (source == MessageSource.SINGLE) {
                if (fromUid == TalkManager.INSTANCE.getUserId()) {
                    msgDirection = MessageDirection.SEND_TO_SERVER;
                    sessionId = toUid;
                } else {
                    msgDirection = MessageDirection.RECV_FROM_SERVER;
                    sessionId = fromUid;
                }
                speakerId = fromUid;
            } else {
                sessionId = node.getTo();
                speakerId = node.getFrom();
                if (speakerId == TalkManager.INSTANCE.getUserId()) {
                    msgDirection = MessageDirection.SEND_TO_SERVER;
                } else {
                    msgDirection = MessageDirection.RECV_FROM_SERVER;
                }
            }
            msg.timeStamp = time;
            // An unknown speaker is saved as a new contact, named from fname and using the sender
            // avatar, before the unknown-user broadcast is sent. A known speaker whose name is
            // empty or equals its id is renamed to fname.
            Contact speaker = Contact.load(Contact.class, "userid = ?", speakerId);
            msg.direction = msgDirection;
            msg.sessionId = String.valueOf(sessionId);
            if (speaker == null) {
                speaker = new Contact();
                speaker.userId = String.valueOf(speakerId);
                speaker.userName = fname;
                speaker.headUrl = senderHeadUrl;
                speaker.save();
                TalkManager.sendUnknownUserBroadcase(speaker.userId);
            } else if (TextUtils.isEmpty(speaker.userName) || speaker.userId.equals(speaker.userName)) {
                speaker.userName = fname;
                speaker.save();
            }
            msg.source = source;
            msg.status = MessageStatus.SEND_SUCCESS;
            msg.timeStamp = time;
            msg.speaker = speaker;
            msg.fname = fname;
            msg.localId = String.valueOf(localId);
            msg.lastMsgKey = lastMsgkey;
            msg.msgKey = msgkey;
            msg.text = text;
            msg.senderHeadUrl = senderHeadUrl;
            msg.imgUrl = imageUrl;
            msg.thumbImageUrl = thumbImageUrl;
            msg.imgWidth = imageLargeWidth;
            msg.imgHeight = imageLargeHeight;
            msg.exchangeFlag = exchangeFlag;
            msg.exchangeMsgId = exchangeMsgId;
            msg.exchangeMosaicImgUrl = exchangeMosaicImgUrl;
            msg.voiceUrl = voiceUrl;
            msg.voiceDuration = voiceDuration;
            msg.richText = richText;

            MessageType messageType = MessageType.OTHER;
            switch (contentType) {
                case C_TEXT:
                    messageType = MessageType.C_TEXT;
                    break;
                case C_IMG:
                    messageType = MessageType.C_IMG;
                    break;
                case C_VOICE:
                    messageType = MessageType.C_VOICE;
                    break;
                case C_EMJ:
                    messageType = MessageType.C_EMJ;
                    break;
                case C_WEAK:
                    messageType = MessageType.C_WEAK;
                    break;
                case C_RICHTEXT:
                    messageType = MessageType.C_RICHTEXT;
                    break;
            }
            // Content types that do not map to a known type are stored as C_WEAK with a fixed
            // notice text in place of their content.
            switch (messageType) {
                case OTHER:
                    messageType = MessageType.C_WEAK;
                    msg.text = "本版本不支持此消息";
                    break;
            }
            msg.type = messageType;

        }
        return msg;
    }


    public static List<MessageHistory> getModulesFromHistory(Chat.HistroyResult latest) {
        List<MessageHistory> list = new ArrayList<MessageHistory>();
        // Each message is converted separately. An exception is passed to T.exception and only
        // that message is skipped, and group messages (null) are left out.
        for (Chat.Msg msg : latest.getMsgList()) {
            try {
                MessageHistory messageHistory = getTemplateFromNode(msg);
                if (messageHistory != null) {
                    list.add(messageHistory);
                }
            } catch (Exception ex) {
                T.exception(ex);
            }
        }
        return list;
    }

    //解析 abstract node
    public static List<MessageHistory> getModulesFromNode(GeneratedMessage msg) {
        // Chooses by runtime type: a Chat.Msg yields zero or one entry, a HistroyResult yields its
        // converted list, and any other message yields an empty list.
        ArrayList<MessageHistory> modules = new ArrayList<MessageHistory>();
        if (msg instanceof Chat.Msg) {
            MessageHistory messageHistory = getTemplateFromNode((Chat.Msg) msg);
            if (messageHistory != null) {
                modules.add(messageHistory);
            }
        } else if (msg instanceof Chat.HistroyResult) {
            modules.addAll(getModulesFromHistory((Chat.HistroyResult) msg));
        }
        return modules;
    }

    public static void setAudioPlayed(List<MessageHistory> histories, boolean playing) {
    }

    @Override
    public String getSessionId() {
        // When sessionId is unset, String.valueOf returns the text "null", not null.
        return String.valueOf(sessionId);
    }

    @Override
    public MessageSource getSource() {
        return source;
    }

    @Override
    public String getMsgkey() {
        // Returns "-1" for a local message that has not yet been given a key.
        return String.valueOf(this.msgKey);
    }

    @Override
    public boolean isValid() {
        // && binds tighter than ||, so incoming messages are always valid and outgoing ones only
        // when SEND_SUCCESS.
        return direction == MessageDirection.RECV_FROM_SERVER || direction == MessageDirection.SEND_TO_SERVER && status == MessageStatus.SEND_SUCCESS;
    }

    /**
     * Counts messages that are not outgoing and not C_WEAK. Example: [received text, received
     * weak, sent text] gives 1, and an empty list gives 0.
     */
    public static int getUnreadCount(List<MessageHistory> histories) {
        int result = 0;
        for (MessageHistory history : histories) {
            if (history.direction != MessageDirection.SEND_TO_SERVER && history.type != MessageType.C_WEAK) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Builds an unsaved incoming text message from the contact, with both keys set to 0; the
     * caller decides whether to save it.
     */
    public static MessageHistory getFakeMessage(Contact contact, String text) {
        MessageHistory history = new MessageHistory();
        history.source = MessageSource.SINGLE;
        history.direction = MessageDirection.RECV_FROM_SERVER;
        history.sessionId = contact.userId;
        history.speaker = contact;
        history.fname = contact.userName;
        history.lastMsgKey = 0;
        history.msgKey = 0;
        history.type = MessageType.C_TEXT;
        history.text = text;
        history.status = MessageStatus.SEND_SUCCESS;
        return history;
    }

}
