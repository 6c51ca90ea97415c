package com.meltavex.sdk.talk.actions;

import com.meltavex.sdk.talk.db.MessageSource;

/**
 * A chat session that has been shown, with how often it was shown since the last connection.
 * SessionRecevier compares entries by id and source itself.
 */
public class OpenedSession {

    public String id = "";

    public MessageSource source;

    public int openCount;

    public OpenedSession() {
    }

    public OpenedSession(String id, MessageSource source) {
        this.id = id;
        this.source = source;
    }
}
