/*
 * Tracks request messages that expect a reply and runs their lifecycle on the event handler
 * thread, choosing the step by message.arg1. Code 2 registers and sends a message and arms a
 * delayed timeout. Codes 3 and 5 either resend it or drop it, code 4 only records a status, and
 * code 6 delivers a reply to its action. ACTIONS and MESSAGES are static state shared by
 * handlerMessage and the static helpers. A timeout is a delayed ACTION event whose obj is the
 * message, so removing ACTION events with that object cancels it.
 */
package com.meltavex.sdk.talk.eventhandler.actions;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.google.protobuf.GeneratedMessage;
import com.meltavex.sdk.talk.Action2;
import com.meltavex.sdk.talk.ResponsableNodeMessage2;
import com.meltavex.sdk.talk.actions.action.message.ChatResponsableMessage2;
import com.meltavex.sdk.talk.db.orm.ActiveAndroid;
import com.meltavex.sdk.talk.eventhandler.AbstractEvent;
import com.meltavex.sdk.talk.eventhandler.EventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.EventType;
import com.meltavex.sdk.talk.messagecenter.Connection;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;
import com.meltavex.sdk.talk.messagecenter.Utils;
import com.meltavex.sdk.talk.utils.T;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActionEvent2 extends AbstractEvent{

    /**
     * Holds one entry per pending request: a resend of a message already listed adds nothing.
     */
    public static final LinkedList<Action2<? extends GeneratedMessage>> ACTIONS = new LinkedList<Action2<? extends GeneratedMessage>>();
    /**
     * Pending request messages in send order. An entry leaves when its final failure or timeout is
     * handled, or when a reply arrives for its action.
     */
    private static final ArrayList<ResponsableNodeMessage2> MESSAGES = new ArrayList<ResponsableNodeMessage2>();
    
    /**
     * Collects the local ids of pending chat messages only; other ResponsableNodeMessage2 types
     * are skipped, and the result is empty when nothing is pending.
     */
    public static List<String> getMessageLocalIds(){
        ArrayList<String> ids = new ArrayList<String>(MESSAGES.size());
        for(ResponsableNodeMessage2 m : MESSAGES){
            if(m instanceof ChatResponsableMessage2){
                ids.add(String.valueOf(((ChatResponsableMessage2)m).getNode().getLocalid()));
            }
        }
        return ids;
    }
    
    /**
     * Gives 30000 ms on Wi-Fi and 60000 ms otherwise. It serves both as the reply timeout and as
     * the delay before resending after a failure.
     */
    public static long getTimeoutValue(){
        return Utils.isWifiOn()? TimeUnit.SECONDS.toMillis(30):TimeUnit.SECONDS.toMillis(60);
    }
    
    /**
     * Arg1 5 routes the delayed event to the timeout case, and obj set to the message lets a later
     * removeMessages with that same object cancel it.
     */
    private void sendTimeoutMessage(Object msg){
        Message timeoutMessage =EventHandlerThread.getMessage(EventType.ACTION);
        timeoutMessage.arg1 = 5;
        timeoutMessage.obj = msg;
        EventHandlerThread.INSTANCE.mHandler.sendMessageDelayed(timeoutMessage, getTimeoutValue());
    }
    
    @Override
    public void handlerMessage(Message message) {
        Handler handler = EventHandlerThread.INSTANCE.mHandler;
        switch(message.arg1){
        case 2: // sending
            ResponsableNodeMessage2 nodeMsg = (ResponsableNodeMessage2) message.obj;
            // The message and its action are registered before the first send, so both are
            // tracked for the whole time the request is out; a resend keeps the same entries.
            if(!MESSAGES.contains(nodeMsg)){
                MESSAGES.add(nodeMsg);
                ACTIONS.add(nodeMsg.getAction());
            }
            T.v("ACTION:SENDING add actions(%d)", nodeMsg.getAction().hashCode());
            // The status becomes 2 before the message is handed to ConnectionManager.
            nodeMsg.setStatus(message.arg1);
            ConnectionManager.sendMessage(nodeMsg);
            // Every send, resends included, arms a fresh timeout.
            sendTimeoutMessage(nodeMsg);break;
        case 3: // failed
        case 5: // timeout
            nodeMsg = (ResponsableNodeMessage2)message.obj;
            // Cancels this message's pending timeout, so a failure handled here does not also come
            // back later as a timeout.
            handler.removeMessages(EventType.ACTION.ordinal(), nodeMsg);
            //尝试未超过4分钟且仍需重试时重发。
            if(System.currentTimeMillis()- nodeMsg.getAddQueueTime() < TimeUnit.MINUTES.toMillis(4)
                    && nodeMsg.needRetry()){
                if(message.arg1 == 5){
                    T.v("ACTION:TIMEOUT retry actions(%d)", nodeMsg.getAction().hashCode());
                }else{
                    T.v("ACTION:FAILED  retry actions(%d)", nodeMsg.getAction().hashCode());
                }
                nodeMsg.retry();
                // A timed-out message is resent at once. A failed one waits getTimeoutValue (30 or
                // 60 s) first. For example, a failure at 3 minutes after queueing is resent, while
                // any failure or timeout at 4 minutes or later drops the message.
                if(message.arg1 == 5){
                    nodeMsg.send();
                }else{
                    nodeMsg.sendDelayed((int)getTimeoutValue());
                }
                break;
            }else{
                // The request is being dropped, so it is also taken out of the connection's
                // outgoing buffer and will not go out later.
                Connection.removeItem(nodeMsg);
            }
            // The final status is 3 or 5; after that both lists forget the request.
            nodeMsg.setStatus(message.arg1);
            if(message.arg1 == 5){
                T.v("ACTION:TIMEOUT remove actions(%d)", nodeMsg.getAction().hashCode());
            }else{
                T.v("ACTION:FAILED  remove actions(%d)", nodeMsg.getAction().hashCode());
            }
            ACTIONS.remove(nodeMsg.getAction());
            MESSAGES.remove(nodeMsg);
            break;
        // Only records status 4; the lists and the pending timeout are left as they are.
        case 4:
            nodeMsg = (ResponsableNodeMessage2)message.obj;
            nodeMsg.setStatus(message.arg1);
            break;
        case 6: // received node
            Pair<Action2,GeneratedMessage> actionNodePair =(Pair<Action2,GeneratedMessage>) message.obj;
            Action2 action = actionNodePair.first;
            //stop timeout message
            handler.removeMessages(EventType.ACTION.ordinal(),action );
            // Actions flagged delete-after-receive serve one reply only; other actions stay
            // registered for further replies.
            if(action.isDeleteActionAfterRecv()){
                T.v("ACTION:RECV_NODE remove actions(%d)", action.hashCode());
                ACTIONS.remove(action);
            }
            // Several pending messages may share one action. Each one whose action is this same
            // instance (an identity check) gets status 6, has its timeout cancelled, and is
            // removed.
            Iterator<ResponsableNodeMessage2> iterator = MESSAGES.iterator();
            while(iterator.hasNext()){
                ResponsableNodeMessage2 pending = iterator.next();
                if(pending.getAction() == action){
                    pending.setStatus(message.arg1);
                 //stop timeout message
                    handler.removeMessages(EventType.ACTION.ordinal(), pending);
                    iterator.remove();
                }
            }
            // The transaction is committed only when handleMessage returns normally. If it throws,
            // endTransaction runs without the success mark and the exception propagates.
            if(action.needTransaction()){
                ActiveAndroid.beginTransaction();
                try{
                    action.handleMessage(actionNodePair.second);
                    ActiveAndroid.setTransactionSuccessful();
                }finally{
                    ActiveAndroid.endTransaction();
                }
            }else{
                action.handleMessage(actionNodePair.second);
            }
            break;
        default:break;
        }
    }

    /**
     * Drops only the one-shot actions and keeps the rest; MESSAGES is not touched.
     */
    public static void clearActions(){
        Iterator< Action2<? extends GeneratedMessage>> iter = ACTIONS.iterator();
        while(iter.hasNext()){
            if(iter.next().isDeleteActionAfterRecv()){
                iter.remove();
            }
        }
    }
}
