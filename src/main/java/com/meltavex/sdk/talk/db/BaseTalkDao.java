package com.meltavex.sdk.talk.db;

import android.database.Cursor;

import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.orm.query.Select;
import com.meltavex.sdk.talk.db.orm.util.SQLiteUtils;

/**
 * Queries shared by the chat kinds: sums over the sessions and the newest message of a session.
 */
public class BaseTalkDao {

    /**
     * Order of a chat's messages, newest first: by msg_key, and rows with the same key by insert
     * order (sent messages and weak notices take the key of the message they follow).
     */
    static final String NEWEST_FIRST = "msg_key DESC, Id DESC";

    /**
     * The first column of the first row of the query as a long; 0 when there is no row or the
     * value is NULL.
     */
    public static long queryLong(String sql, String[] args) {
        Cursor cursor = SQLiteUtils.rawQuery(sql, args);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /** Sum of unread_count over the sessions whose notification switch is on. */
    public static int getTotalNotificationUnreadCount() {
        return (int) queryLong("select SUM(unread_count) from session where notification_switch = ?",
                new String[]{"1"});
    }

    /** Sum of unread_count over the sessions whose notification switch is off. */
    public static int getTotalUnNotificationUnreadCount() {
        return (int) queryLong("select SUM(unread_count) from session where notification_switch = ?",
                new String[]{"0"});
    }

    /** The newest stored message of the session, or null when it has none. */
    public static MessageHistory getLastMessage(MessageSource source, String sid) {
        return new Select().from(MessageHistory.class).where("to_id = ? and msg_source = ?", sid, source)
                .orderBy(NEWEST_FIRST).executeSingle();
    }
}
