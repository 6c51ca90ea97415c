package com.meltavex.sdk.talk.db;

import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.orm.query.Select;
import com.meltavex.sdk.talk.db.orm.util.SQLiteUtils;
import com.meltavex.sdk.talk.models.MessageModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queries of single (one-to-one) chats.
 */
public class SingleDao extends BaseTalkDao {

    /**
     * A page of the chat with uid: skipping the newest offset messages, the next count newest,
     * returned oldest first.
     */
    public static List<MessageModel> getLastMessageByUid(long uid, int count, int offset) {
        List<MessageHistory> histories = new Select().from(MessageHistory.class)
                .where("to_id = ? and msg_source = ?", String.valueOf(uid), MessageSource.SINGLE)
                .orderBy(NEWEST_FIRST).limit(count).offset(offset).execute();
        Collections.reverse(histories);
        List<MessageModel> models = new ArrayList<MessageModel>(histories.size());
        for (MessageHistory history : histories) {
            models.add(new MessageModel(history));
        }
        return models;
    }

    /** Deletes every message of the single chat with sid. */
    public static void deleteSomeoneMessage(String sid) {
        SQLiteUtils.execSql("delete from history where to_id = ? and msg_source = ?",
                new Object[]{sid, MessageSource.SINGLE});
    }
}
