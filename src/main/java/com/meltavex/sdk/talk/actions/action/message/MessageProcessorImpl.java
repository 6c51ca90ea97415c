package com.meltavex.sdk.talk.actions.action.message;

import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.eventhandler.actions.ActionEvent2;

import java.util.HashMap;

/**
 * Keeps which chats have a latest-messages request out.
 */
public final class MessageProcessorImpl {

    /** "source:id" -> when the request was made. */
    private static final HashMap<String, Long> DOWNLOADING = new HashMap<String, Long>();

    private MessageProcessorImpl() {
    }

    /**
     * True while a latest-messages request for that chat waits for its answer. One older than
     * the request timeout no longer counts: stopping the talk drops the pending timeout events,
     * so such a request would otherwise stay "out" for good.
     */
    public static synchronized boolean isDownloading(MessageSource source, long id) {
        Long since = DOWNLOADING.get(key(source, id));
        return since != null && System.currentTimeMillis() - since < ActionEvent2.getTimeoutValue();
    }

    static synchronized void startDownload(MessageSource source, long id) {
        DOWNLOADING.put(key(source, id), System.currentTimeMillis());
    }

    static synchronized void endDownload(MessageSource source, long id) {
        DOWNLOADING.remove(key(source, id));
    }

    private static String key(MessageSource source, long id) {
        return source.name() + ":" + id;
    }
}
