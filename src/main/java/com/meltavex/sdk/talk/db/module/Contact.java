/*
 * Persists one chat contact per user id, with display name, avatar URL, notification flag and
 * message-id counters, through the ORM Model base. The two static lookups load a contact by userid
 * and create a placeholder row when none exists, reporting the unknown id through
 * TalkManager.sendUnknownUserBroadcase. Every save is logged before it runs, and afterwards the
 * contact's fields are copied into the single-chat Session with the same id, so saving a contact
 * also rewrites that session row.
 */
package com.meltavex.sdk.talk.db.module;

import android.text.TextUtils;

import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.db.orm.annotation.Column;
import com.meltavex.sdk.talk.db.orm.annotation.Table;
import com.meltavex.sdk.talk.db.orm.util.Log;

/**
 * 聊天联系人
 */
@Table("contact")
public final class Contact extends Model {

    @Column(value = "userid", notNull = true, unique = true)
    public String userId;

    @Column(value = "username", notNull = true)
    public String userName;

    @Column(value = "headurl", notNull = true)
    public String headUrl;

    @Column(value = "notification")
    public boolean isSendNotification = true;

    @Column(value = "sn_set_unread")
    public boolean setUnreadCountFromSN;

    @Column("unread_count")
    public Integer unreadCount = 0;

    @Column("max_msgid")
    public Long maxMsgId = 0L;

    @Column("notify_msgid")
    public long lastNotifyMsgId = 0;

    /**
     * Starts at -1 rather than 0, and because the column is not null, a new row stores -1 until
     * something assigns it.
     */
    @Column(value = "pending_msg_id", notNull = true)
    public long pendingMaxMsgId = -1;

    /**
     * Shallow copy through the superclass clone; returns null if that clone throws
     * CloneNotSupportedException.
     */
    @Override
    public Contact clone() {
        Contact contact = null;
        try {
            contact = (Contact) super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return contact;
    }

    @Override
    public void onBeginSave(boolean isInsert) {
        super.onBeginSave(isInsert);
        Log.d("ContactDebug", toString());
    }

    /**
     * Loads by userid, creates the row if absent, and then lets only non-empty arguments overwrite
     * the stored name and avatar. For example, with no row for "42" and a call of ("42", "42",
     * "a.png"), the unknown-user broadcast fires because the name equals the id, and the row is
     * saved with name "42" and avatar "a.png". The contact is saved on every call, even when
     * nothing changed.
     */
    public static Contact getContact(String userId, String userName, String headUrl) {
        Contact contact = Contact.load(Contact.class, "userid=?", userId);
        if (contact == null) {
            contact = new Contact();
            contact.userId = userId;
            // A new contact counts as unknown when its name or avatar is missing, or when the name
            // is just the id.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(headUrl) || userId.equals(userName)) {
                TalkManager.sendUnknownUserBroadcase(contact.userId);
            }
            if (TextUtils.isEmpty(userName)) {
                contact.userName = userId;
            }
            // An empty string rather than null, because headurl is a not-null column.
            contact.headUrl = "";
        }
        if (!TextUtils.isEmpty(userName)) {
            contact.userName = userName;
        }
        if (!TextUtils.isEmpty(headUrl)) {
            contact.headUrl = headUrl;
        }
        // Saving here also runs onAfterSave, which refreshes the matching single-chat session.
        contact.save();
        return contact;
    }

    /**
     * Returns an existing row without saving it. Returns null when there is no row and userId is
     * empty. Otherwise it saves a placeholder whose name is the id and whose avatar is empty.
     */
    public static Contact getContactIfNull(String userId) {
        Contact contact = Contact.load(Contact.class, "userid=?", userId);
        if (contact == null && !TextUtils.isEmpty(userId)) {
            TalkManager.sendUnknownUserBroadcase(userId);
            contact = new Contact();
            contact.userId = userId;
            contact.userName = userId;
            contact.headUrl = "";
            contact.save();
        }
        return contact;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", headUrl='" + headUrl + '\'' +
                ", isSendNotification=" + isSendNotification +
                ", unreadCount=" + unreadCount +
                ", maxMsgId=" + maxMsgId +
                ", lastNotifyMsgId=" + lastNotifyMsgId +
                ", pendingMaxMsgId=" + pendingMaxMsgId +
                '}';
    }

    /**
     * Looks up the single-chat session keyed by this userId and re-saves it with this contact's
     * data; nothing happens if there is no such session.
     */
    @Override
    public void onAfterSave(boolean isInsert) {
        super.onAfterSave(isInsert);
        Session session = Session.load(Session.class, "sid = ? and source = ?", userId, MessageSource.SINGLE);
        if (session != null) {
            session.loadFromContact(this);
            session.save();
        }

    }
}
