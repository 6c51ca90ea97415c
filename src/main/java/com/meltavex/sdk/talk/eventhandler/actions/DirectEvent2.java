/*
 * Sends messages that need no reply tracking and records their status. Code 2 passes the message
 * to ConnectionManager and then falls through to record status 2, while 3 and 4 only record; no
 * timeout or retry is armed.
 */
package com.meltavex.sdk.talk.eventhandler.actions;

import android.os.Message;

import com.meltavex.sdk.talk.eventhandler.AbstractEvent;
import com.meltavex.sdk.talk.eventhandler.IMessage2;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;

public class DirectEvent2 extends AbstractEvent{

    
    @Override
    public void handlerMessage(Message message) {
        IMessage2 msg = (IMessage2) message.obj;
        switch(message.arg1){
        case 2: // sending, then also record the status
            ConnectionManager.sendMessage(msg);
        case 3:
        case 4:
            msg.setStatus(message.arg1);
            break;
        default:break;
        }
    }
}
