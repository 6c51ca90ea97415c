/*
 * Posts an XMPP node to each Action in XMLMessageActionEvent.ACTIONS whose node class accepts it,
 * one message per match, with the action and node paired in obj. Unlike ActionDispatcher2, this
 * never calls checkActionType; the class test is the only filter.
 */
package com.meltavex.sdk.talk;

import android.os.Message;
import android.util.Pair;

import com.meltavex.sdk.talk.eventhandler.XMLMessageEventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.actions.XMLMessageActionEvent;
import com.meltavex.sdk.talk.xmpp.XMPPNode;

public final class XMLMessageActionDispatcher {

    public static <NODE extends XMPPNode> void dispatchAction(NODE node) {
        for (Action<? extends XMPPNode> action : XMLMessageActionEvent.ACTIONS) {
            // isInstance returns false for null, so a null node reaches no action.
            if (action.getNodeClass().isInstance(node)) {
                Message msg =  XMLMessageEventHandlerThread.getMessage();
                msg.arg1 = 6;
                msg.obj = new Pair<Action<?>, NODE>(action, node);
                msg.sendToTarget();
            }
        }
    }
}
