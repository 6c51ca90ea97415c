/*
 * Delivers a received String to the StringAction paired with it, on the event handler thread; only
 * arg1 6 is handled and other codes are ignored.
 */
package com.meltavex.sdk.talk.eventhandler.actions;

import android.os.Message;
import android.util.Pair;

import com.meltavex.sdk.talk.StringAction;
import com.meltavex.sdk.talk.eventhandler.AbstractEvent;

import java.util.LinkedList;

public class StringActionEvent extends AbstractEvent{

    public static final LinkedList<StringAction> ACTIONS = new LinkedList<StringAction>(); 
    
    @Override
    public void handlerMessage(Message message) {
        switch(message.arg1){
        case 6: // received node
            // The obj must be a Pair with the action first and the received string second.
            Pair<StringAction,String> actionNodePair =(Pair<StringAction,String>) message.obj;
            StringAction action = actionNodePair.first;
                action.onRecvNode(actionNodePair.second);
            break;
        default:break;
        }

    }
}
