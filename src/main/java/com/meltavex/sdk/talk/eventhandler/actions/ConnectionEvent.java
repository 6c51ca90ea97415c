/*
 * Turns connection state codes into broadcast intents. sendConnectionMessage posts a CONNECTION
 * event carrying the state in arg1. Later, on the handler thread, handlerMessage maps 1, 3 and 4
 * to an action string and broadcasts it through the TalkManager context.
 */
package com.meltavex.sdk.talk.eventhandler.actions;

import android.content.Intent;
import android.os.Message;

import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.eventhandler.AbstractEvent;
import com.meltavex.sdk.talk.eventhandler.EventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.EventType;

public class ConnectionEvent extends AbstractEvent{

    public static final String CONNECTION_FAILURE = "connection_failure";
    public static final String CONNECTION_SUCCESS = "connection_success";
    public static final String CONNECTION_IN_PROGRESS = "connection_in_progress";
    
    @Override
    public void handlerMessage(Message message) {
        Intent intent = new Intent();
        String action = null;
        switch(message.arg1){
        case 1:action = CONNECTION_IN_PROGRESS;break;
        case 3:action = CONNECTION_FAILURE;break;
        case 4:action = CONNECTION_SUCCESS;break;
        // Any other code, such as 0, sends no broadcast.
        default:return;
        }
        intent.setAction(action);
        TalkManager.INSTANCE.getContext().sendBroadcast(intent);
    }

    
    /**
     * Connection uses 1 when a connection thread starts, 3 when the connection is lost and 4 when
     * it is ready.
     */
    public static void sendConnectionMessage(int state){
        Message message = EventHandlerThread.getMessage(EventType.CONNECTION);
        message.arg1 = state;
        // Returns at once; the broadcast happens later on the handler thread.
        message.sendToTarget();
    }

}
