package com.meltavex.sdk.talk.db.orm;

import android.content.Context;

import com.meltavex.sdk.talk.db.orm.util.Log;

/**
 * Entry point of the talk SDK's ORM: opens and closes the current user's database and runs
 * transactions on it.
 */
public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /**
     * Opens the database named by the manifest meta-data TALK_DB_NAME for the current user
     * (TalkManager's user id must be set); log switches the ORM's logging on or off.
     */
    public static void initialize(Context context, boolean log) {
        Log.setEnabled(log);
        Cache.initialize(context);
    }

    /** Closes the database; safe to call when none is open. */
    public static void dispose() {
        Cache.dispose();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
