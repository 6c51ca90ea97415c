package com.meltavex.sdk.talk;

import android.os.Message;
import android.util.Pair;

import com.google.protobuf.GeneratedMessage;
import com.meltavex.sdk.talk.eventhandler.EventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.EventType;
import com.meltavex.sdk.talk.eventhandler.actions.ActionEvent2;

/**
 * Sends one protobuf message to each Action2 in ActionEvent2.ACTIONS that accepts it. Each match
 * gets its own ACTION message on the event handler thread, with the action and the message paired
 * in obj. With no match, nothing is posted.
 */
public final class ActionDispatcher2 {

    public static <NODE extends GeneratedMessage> void dispatchAction(NODE node) {
        for (Action2<? extends GeneratedMessage> action : ActionEvent2.ACTIONS) {
            if (checkAction(action, node)) {
                Message msg = EventHandlerThread.getMessage(EventType.ACTION);
                msg.arg1 = 6;
                msg.obj = new Pair<Action2<?>, NODE>(action, node);
                msg.sendToTarget();
            }
        }
    }

    /**
     * isInstance is tested first, so checkActionType only ever sees a message of the action's
     * class. Any Throwable from the check counts as no match, so one failing action does not stop
     * dispatch to the rest.
     */
    private static <U extends GeneratedMessage> boolean checkAction(Action2<U> action, GeneratedMessage node) {
        try {
            return action.getNodeClass().isInstance(node)
                    && action.checkActionType((U) node);
        } catch (Throwable t) {
        }
        return false;
    }
}
