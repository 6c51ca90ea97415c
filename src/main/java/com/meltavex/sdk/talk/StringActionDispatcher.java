/*
 * Posts a string command to every StringAction in StringActionEvent.ACTIONS with no filtering.
 * Each action gets its own message carrying the action and the command as a Pair.
 */
package com.meltavex.sdk.talk;

import android.os.Message;
import android.util.Pair;

import com.meltavex.sdk.talk.eventhandler.StringEventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.actions.StringActionEvent;

public final class StringActionDispatcher {

    public static void dispatchAction(String command) {
        for (StringAction action : StringActionEvent.ACTIONS) {
                Message msg =  StringEventHandlerThread.getMessage();
                msg.arg1 = 6;
                msg.obj = new Pair<StringAction, String>(action, command);
                msg.sendToTarget();
        }
    }
}
