package com.meltavex.sdk.talk.db.module;

import android.content.Intent;
import android.text.TextUtils;

import com.meltavex.sdk.talk.TalkIntentAction;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.db.BaseTalkDao;
import com.meltavex.sdk.talk.db.ContactType;
import com.meltavex.sdk.talk.db.MessageDirection;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.MessageStatus;
import com.meltavex.sdk.talk.db.MessageType;
import com.meltavex.sdk.talk.db.SingleDao;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.db.orm.annotation.Column;
import com.meltavex.sdk.talk.db.orm.annotation.Table;
import com.meltavex.sdk.talk.db.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个Session对象代表一个联系人/群组，用来在会话列表展示抽象的会话信息
 */
@Table(value = "session")
public class Session extends Model {

    /**
     * 群组系统消息的session id
     */
    public static final String GROUP_SYSTEM_MESSAGE_SESSION_ID = "-1";
    /**
     * 所有需要发送通知的用户或群的未读消息总数
     */
    public static int sUnReadNotificationTotalCount;
    /**
     * 所有不需要发送通知的用户或群的未读消息总数
     */
    public static int sUnReadUnNotificationTotalCount;
    /**
     * 增量的要发送通知的消息数
     */
    public static int sUnReadNotificationIncrementCount = 0;
    /**
     * 增量的不需发送通知的消息数
     */
    public static int sUnReadUnNotificationIncrementCount = 0;
    /**
     * 联系人类型
     */
    @Column(value = "source", notNull = true)
    public MessageSource source;
    /**
     * 联系人id
     */
    @Column(value = "sid", notNull = true)
    public String sid;
    /**
     * 联系人名称
     */
    @Column(value = "name", notNull = true)
    public String name;
    /**
     * 联系人头像url列表
     */
    @Column(value = "head_urls", notNull = true)
    public ArrayList<String> headUrls = new ArrayList<String>();
    /**
     * 联系人未读消息数
     */
    @Column(value = "unread_count", notNull = true)
    public Integer unreadCount = 0;
    /**
     * 联系人未读消息是否需要通知
     */
    @Column(value = "notification_switch", notNull = true)
    public Boolean isSendNotification = true;
    /**
     * 联系人最后一条消息显示的内容
     */
    @Column(value = "last_msg_text", notNull = true)
    public String lastMsgText;
    /**
     * 联系人最后一条消息的补充内容
     */
    @Column(value = "last_msg_extra")
    public String lastMsgExtra;
    /**
     * 最后一条消息的类型
     */
    @Column(value = "last_msg_type", notNull = true)
    public MessageType lastMsgType;
    /**
     * 最后一条消息的发送状态
     */
    @Column(value = "last_msg_status", notNull = true)
    public MessageStatus lastMsgStatus;
    /**
     * 最后一条消息的方向
     */
    @Column(value = "last_msg_direction", notNull = true)
    public MessageDirection lastMsgDirection;
    /**
     * 最后一条消息的时间
     */
    @Column(value = "last_msg_time", notNull = true)
    public long lastMsgTime = System.currentTimeMillis();
    /**
     * 最后一条消息的msgKey，更新会话时只接受msgKey不小于它的消息
     */
    @Column(value = "msg_key")
    public long msgKey = 0;
    /**
     * 联系人的类型
     */
    @Column(value = "contacttype")
    public ContactType contactType = ContactType.COMMON_CONTACT;

    public Session() {
        super();
    }

    public Session(MessageHistory msg) {
        this();
        loadFromMessageHistory(msg);
    }

    @Override
    protected void onCreate() {
        // Both totals are read from the database and each increment is seeded with its total, so
        // the first increments read after creation count every unread message already stored.
        sUnReadNotificationTotalCount = BaseTalkDao.getTotalNotificationUnreadCount();
        sUnReadUnNotificationTotalCount = BaseTalkDao.getTotalUnNotificationUnreadCount();
        sUnReadNotificationIncrementCount = sUnReadNotificationTotalCount;
        sUnReadUnNotificationIncrementCount = sUnReadUnNotificationTotalCount;
    }

    @Override
    public void onAfterSave(boolean isInsert) {
        super.onAfterSave(isInsert);
        // These two broadcasts go out on every save, so reloadAll sends one pair per session it
        // saves.
        TalkManager.INSTANCE.getContext().sendBroadcast(new Intent(TalkIntentAction.TALK_UPDATE_SESSION));
        TalkManager.INSTANCE.getContext().sendBroadcast(new Intent(TalkIntentAction.TALK_UPDATE_UNREAD_STATE));
        int unReadNotificationTotalCount = BaseTalkDao.getTotalNotificationUnreadCount();
        int unReadUnNotificationTotalCount = BaseTalkDao.getTotalUnNotificationUnreadCount();
        // The change in the total (after minus before) goes only to the bucket matching this
        // session's switch. Example: notified total 5 before, 8 after, switch on, so the increment
        // grows by 3.
        if (isSendNotification) {
            sUnReadNotificationIncrementCount += (unReadNotificationTotalCount - sUnReadNotificationTotalCount);
        } else {
            sUnReadUnNotificationIncrementCount += (unReadUnNotificationTotalCount - sUnReadUnNotificationTotalCount);
        }
        // Both totals are refreshed either way, so a change in the other bucket updates its total
        // without adding to its increment.
        sUnReadNotificationTotalCount = unReadNotificationTotalCount;
        sUnReadUnNotificationTotalCount = unReadUnNotificationTotalCount;
    }

    @Override
    public Session clone() throws CloneNotSupportedException {
        Session cloneSession = (Session) super.clone();
        // super.clone is shallow; the clone gets its own list so loadFromContact on it cannot
        // clear or extend the original's headUrls.
        cloneSession.headUrls = new ArrayList<String>(headUrls);
        return cloneSession;
    }

    @Override
    protected void onDestory() {
        // Resets all four counters, increments and totals alike, to 0.
        sUnReadNotificationIncrementCount = 0;
        sUnReadUnNotificationIncrementCount = 0;
        sUnReadNotificationTotalCount = 0;
        sUnReadUnNotificationTotalCount = 0;
    }

    /**
     * 获取Session列表
     * 按照lastMsgTime DESC，由新到旧的方向加载
     */
    public static List<Session> getSessionList() {
        // Only single-chat common contacts are listed, excluding the session whose sid is the
        // current user id; newest first.
        return new Select().from(Session.class).where("source = ? and contacttype = ? and sid != ?", MessageSource.SINGLE,
                ContactType.COMMON_CONTACT, TalkManager.INSTANCE.getUserId()).orderBy("last_msg_time DESC").execute();
    }

    /**
     * 通过sessionid删除联系人的session以及session相关的聊天记录
     */
    public static void deleteBySessionId(String sid) {
        if (!TextUtils.isEmpty(sid)) {
            // Chat records are removed only when a session row exists for this sid.
            Session session = Model.load(Session.class, "sid = ?", sid);
            if (session != null) {
                SingleDao.deleteSomeoneMessage(sid);
                session.delete();
            }
        }
    }

    /**
     * 根据联系人和最后一条聊天记录重新加载所有session
     */
    public static void reloadAll() {
        List<Session> sessionList = getSessionList();
        for (Session session : sessionList) {
            if (session.source == MessageSource.SINGLE) {
                Contact contact = Model.load(Contact.class, "userid = ?", session.sid);
                // A session with no matching Contact is skipped entirely: its last message is not
                // refreshed and it is not saved.
                if (contact == null) {
                    continue;
                } else {
                    session.loadFromContact(contact);
                }
            }
            //更新最后一条聊天记录
            MessageHistory lastMessage = BaseTalkDao.getLastMessage(session.source, session.sid);
            // With no messages left the session is kept but emptied; time 0 sorts it last, and
            // msgKey 0 lets any later message update it.
            if (lastMessage == null) {
                session.lastMsgText = "";
                session.lastMsgTime = 0;
                session.lastMsgStatus = MessageStatus.SEND_SUCCESS;
                session.msgKey = 0;
                session.save();
                continue;
            } else {
                session.loadFromMessageHistory(lastMessage);
                session.save();
            }
        }
    }

    public void loadFromContact(Contact contact) {
        name = contact.userName;
        headUrls.clear();
        headUrls.add(contact.headUrl);
        unreadCount = contact.unreadCount;
        isSendNotification = contact.isSendNotification;
    }

    public void loadFromMessageHistory(MessageHistory messageHistory) {
        source = messageHistory.source;
        sid = messageHistory.sessionId;
        // Only SINGLE sessions fill the remaining fields; other sources get just source and sid.
        switch (messageHistory.source) {
            case SINGLE:
                Contact contact = Model.load(Contact.class, "userid = ?", messageHistory.sessionId);
                if (contact == null) {
                    // For an unknown contact, received messages show the sender's fname and sent
                    // ones fall back to the session id.
                    name = messageHistory.direction == MessageDirection.RECV_FROM_SERVER ? messageHistory.fname : String.valueOf(messageHistory.sessionId);
                    //发送广播
                    TalkManager.sendUnknownUserBroadcase(sid);
                    unreadCount = 0;
                    isSendNotification = true;
                } else {
                    loadFromContact(contact);
                }
                lastMsgType = messageHistory.type;
                lastMsgDirection = messageHistory.direction;
                lastMsgTime = messageHistory.timeStamp;
                switch (lastMsgType) {
                    default:
                        // lastMsgText is a notNull column, so a null text is stored as "".
                        lastMsgText = messageHistory.text == null ? "" : messageHistory.text;
                        break;
                }
                lastMsgStatus = messageHistory.status;
                msgKey = messageHistory.msgKey;
                break;
            default:
                break;
        }
    }

    public static void updateSession(MessageHistory message) {
        Session session = Model.load(Session.class, "sid = ? and source = ?", message.sessionId, message.source);
        if (session == null) {
            // A new session is built from the newest stored message for that session, not
            // necessarily the one passed in.
            MessageHistory lastMsg = BaseTalkDao.getLastMessage(message.source, message.sessionId);
            session = new Session(lastMsg);
            // A C_WEAK message always shows as sent successfully.
            if (message.type == MessageType.C_WEAK) {
                session.lastMsgStatus = MessageStatus.SEND_SUCCESS;
            }
        } else {
            // Equal keys are accepted so the same message can update the session again; older keys
            // leave it unchanged, yet it is still saved and broadcasts still fire.
            if (message.msgKey >= session.msgKey) {
                session.loadFromMessageHistory(message);
            }
        }
        session.save();
    }


    @Override
    public String toString() {
        return "Session{" +
                "source=" + source +
                ", sid='" + sid + '\'' +
                ", name='" + name + '\'' +
                ", headUrls=" + headUrls +
                ", unreadCount=" + unreadCount +
                ", isSendNotification=" + isSendNotification +
                ", lastMsgText='" + lastMsgText + '\'' +
                ", lastMsgExtra='" + lastMsgExtra + '\'' +
                ", lastMsgType=" + lastMsgType +
                ", lastMsgStatus=" + lastMsgStatus +
                ", lastMsgDirection=" + lastMsgDirection +
                ", lastMsgTime=" + lastMsgTime +
                ", msgKey=" + msgKey +
                '}';
    }
}
