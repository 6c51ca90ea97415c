/*
 * Delivers a received ByteString payload to the ByteStringAction paired with it, on the event
 * handler thread; only arg1 6 is handled and other codes are ignored.
 */
package com.meltavex.sdk.talk.eventhandler.actions;

import android.os.Message;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.meltavex.sdk.talk.ByteStringAction;
import com.meltavex.sdk.talk.eventhandler.AbstractEvent;

import java.util.LinkedList;

public class ByteStringActionEvent extends AbstractEvent{

    public static final LinkedList<ByteStringAction> ACTIONS = new LinkedList<ByteStringAction>();
    
    @Override
    public void handlerMessage(Message message) {
        switch(message.arg1){
        case 6: // received node
            // The obj must be a Pair with the action first and the payload second.
            Pair<ByteStringAction,ByteString> actionNodePair =(Pair<ByteStringAction,ByteString>) message.obj;
            ByteStringAction action = actionNodePair.first;
            action.onRecvNode(actionNodePair.second);
            break;
        default:break;
        }

    }

    
}
