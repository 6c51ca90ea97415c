package com.meltavex.memeda2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import talkserver.TalkServer;

/** The host's part in tests: the device's network, the main looper, the server, Unity's calls. */
public final class TestHost {
    public static final long UID = 10001;
    public static final String TICKET = "ticket-10001";

    private TestHost() {
    }

    /** Sets Wi-Fi connected (and active) or no network at all. */
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    /** The talk server replacement on loopback, reached through the JVM's HTTP proxy setting. */
    public static TalkServer startServer() throws Exception {
        TalkServer server = new TalkServer();
        server.start();
        server.useAsHttpProxy();
        server.registerUser(UID, TICKET);
        return server;
    }

    public static MemedaMainActivity launch() {
        UnityPlayer.sentMessages.clear();
        return Robolectric.buildActivity(MemedaMainActivity.class).setup().get();
    }

    /** Runs the main looper's work until the condition holds; fails after 20 s. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Saves the user as the game does and starts the talk; returns once the socket is logged in. */
    public static void startTalk(MemedaMainActivity game, TalkServer server) {
        setWifi(true);
        game.unityInitUserInfo("alice", String.valueOf(UID), TICKET, "");
        game.unitySetLoginStatus();
        game.unityStartTalk();
        idleUntil("the talk login", () -> server.isOnline(UID));
    }

    /** The newest live thread whose name starts with prefix, or null. */
    public static Thread newestThread(String prefix) {
        Thread newest = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(prefix) && (newest == null || thread.getId() > newest.getId())) {
                newest = thread;
            }
        }
        return newest;
    }

    /** The broadcasts the app has sent with that action, oldest first. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The text of the last UnitySendMessage to that object and method, or null. */
    public static String lastUnityMessage(String object, String method) {
        String text = null;
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                if (m[0].equals(object) && m[1].equals(method)) {
                    text = m[2];
                }
            }
        }
        return text;
    }
}
