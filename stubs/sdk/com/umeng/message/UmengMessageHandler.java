/*
 * Stand-in for the Umeng push SDK's UmengMessageHandler: the app's hook for custom push
 * messages. Without a push server nothing delivers one, but a test can hand one in through
 * PushAgent.getMessageHandler().
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    /** Called with a custom (not notification) message; by default it is only logged. */
    public void dealWithCustomMessage(Context context, UMessage msg) {
        Log.d("PushAgent", "custom message " + (msg == null ? null : msg.custom));
    }
}
