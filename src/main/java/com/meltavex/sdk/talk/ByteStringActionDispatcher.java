/*
 * Sends a raw payload to each ByteStringAction in ByteStringActionEvent.ACTIONS whose type equals
 * the given type. Each match gets its own message, with the action and the payload paired in obj.
 * Several matches mean several messages, and no match means nothing is posted.
 */
package com.meltavex.sdk.talk;

import android.os.Message;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.meltavex.sdk.talk.eventhandler.ByteStringEventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.actions.ByteStringActionEvent;

public final class ByteStringActionDispatcher {

    public static void dispatchAction(ByteString node , int type) {
        for (ByteStringAction action : ByteStringActionEvent.ACTIONS) {
            if (checkAction(action , type)) {
                Message msg =  ByteStringEventHandlerThread.getMessage();
                msg.arg1 = 6;
                msg.obj = new Pair<ByteStringAction, ByteString>(action, node);
                msg.sendToTarget();
            }
        }
    }

    private static boolean checkAction(ByteStringAction action ,int type) {
        return action.checkActionType(type);
    }
}
