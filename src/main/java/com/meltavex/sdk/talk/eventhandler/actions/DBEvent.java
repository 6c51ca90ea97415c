/*
 * Runs a DBRequest's database work on the event handler thread. sendDbRequest posts the request,
 * and handlerMessage runs dbOperation on the request's argument, inside a transaction when the
 * request asks for one. It then passes the argument and the result to onDbOperationFinish.
 */
package com.meltavex.sdk.talk.eventhandler.actions;

import android.os.Message;

import com.meltavex.sdk.talk.db.orm.ActiveAndroid;
import com.meltavex.sdk.talk.eventhandler.AbstractEvent;
import com.meltavex.sdk.talk.eventhandler.DBRequest;
import com.meltavex.sdk.talk.eventhandler.EventHandlerThread;
import com.meltavex.sdk.talk.eventhandler.EventType;

public class DBEvent extends AbstractEvent{
    
    
    @Override
    public void handlerMessage(Message message) {
        DBRequest request = (DBRequest)message.obj;
        Object arg = request.getArg();
        Object result = null;
        // The transaction is committed only if dbOperation returns normally. If it throws,
        // endTransaction runs without the success mark and onDbOperationFinish is never called.
        if(request.needTransaction()){
            ActiveAndroid.beginTransaction();
            try{
                result = request.dbOperation(arg);
                ActiveAndroid.setTransactionSuccessful();
            }finally{
                ActiveAndroid.endTransaction();
            }
        }else{
            result = request.dbOperation(arg);
        }
        // Runs on the same handler thread; result is whatever dbOperation returned, null included.
        request.onDbOperationFinish(arg, result);
    }

    public static void sendDbRequest(DBRequest request){
        Message message = EventHandlerThread.getMessage(EventType.DB);
        message.obj = request;
        message.sendToTarget();
    }
}
