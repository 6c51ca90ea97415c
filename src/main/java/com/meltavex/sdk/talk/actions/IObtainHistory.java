package com.meltavex.sdk.talk.actions;

import com.meltavex.sdk.talk.db.MessageSource;

/**
 * The message a history page is read back from: its session, its key (decimal text, "0" when it
 * has none yet) and whether that key can be trusted.
 */
public interface IObtainHistory {

    public String getSessionId();

    public MessageSource getSource();

    public String getMsgkey();

    public boolean isValid();
}
