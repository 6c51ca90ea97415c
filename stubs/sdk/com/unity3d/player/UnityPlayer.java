/*
 * Stand-in for the Unity engine's UnityPlayer: a plain black view in place of the game surface,
 * and a record of every message the Java side sends to the game's scripts (no engine here).
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    private static final String TAG = "Unity";

    /** The activity that hosts the player; set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /**
     * Every UnitySendMessage call in order, each as {object, method, text}. The host example and
     * tests read (and may clear) it.
     */
    public static final List<String[]> sentMessages =
            Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    /** The view that shows the game. */
    public View getView() {
        return this;
    }

    /**
     * Sends text to a method of a game object's script. With no engine the message is logged and
     * kept in sentMessages.
     */
    public static void UnitySendMessage(String object, String method, String text) {
        Log.i(TAG, "UnitySendMessage " + object + "." + method + "(" + text + ")");
        sentMessages.add(new String[]{object, method, text});
    }
}
