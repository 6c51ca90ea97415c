package com.meltavex.sdk.talk;

/**
 * Broadcast actions sent by the talk SDK.
 */
public final class TalkIntentAction {

    /** The user's database is open (extra "talk_initial" true). */
    public static final String TALK_INIT_SUCCESS_ACTION = "com.meltavex.sdk.talk.INIT_SUCCESS";

    /** Users not known locally (extra "unknown_user_ids", comma-joined). */
    public static final String TALK_QUERY_UNKNOWN_USER_ACTION = "com.meltavex.sdk.talk.QUERY_UNKNOWN_USER";

    /** A sent message was updated (extra "reload_session_id"). */
    public static final String TALK_RELOAD_MESSAGE_ACTION = "com.meltavex.sdk.talk.RELOAD_MESSAGE";

    /** A session was saved. */
    public static final String TALK_UPDATE_SESSION = "com.meltavex.sdk.talk.UPDATE_SESSION";

    /** The unread counters may have changed. */
    public static final String TALK_UPDATE_UNREAD_STATE = "com.meltavex.sdk.talk.UPDATE_UNREAD_STATE";

    private TalkIntentAction() {
    }
}
