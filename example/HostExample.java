import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.meltavex.memeda2.MemedaMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import talkserver.TalkServer;

/**
 * The start: does the Unity host's part and no more. Starts the talk server replacement on
 * loopback, points the JVM's HTTP proxy at it, sets the device online, launches
 * MemedaMainActivity (which boots Memeda2Application) and, as the game's scripts would, saves a
 * user, sets the talk listener and starts the talk. The server then pushes a challenge to that
 * user; every UnitySendMessage the app makes is printed.
 * Run: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final long USER_ID = 10001;
    private static final String TICKET = "ticket-of-10001";

    @Test
    public void run() throws Exception {
        TalkServer server = new TalkServer();
        server.start();
        server.useAsHttpProxy();
        server.registerUser(USER_ID, TICKET);
        try {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(cm).setActiveNetworkInfo(wifi);

            MemedaMainActivity game = Robolectric.buildActivity(MemedaMainActivity.class).setup().get();
            game.unityInitUserInfo("alice", String.valueOf(USER_ID), TICKET, "");
            game.unitySetLoginStatus();
            game.unitySetTalkLisnter("GameRoot", "OnChallenge");
            game.unityStartTalk();
            System.out.println("talk started, waiting for the socket login...");
            waitFor(server, true);
            System.out.println("user " + USER_ID + " is online; the server pushes a challenge");
            server.pushXml(USER_ID, "{\"type\":\"7001\",\"params\":\"Bob challenges you|Bob|42|7\"}");
            waitFor(server, false);
            synchronized (UnityPlayer.sentMessages) {
                for (String[] m : UnityPlayer.sentMessages) {
                    System.out.println("UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Idles the main looper until the user is online (or, with online false, Unity got a message). */
    private static void waitFor(TalkServer server, boolean online) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (online ? server.isOnline(USER_ID) : !UnityPlayer.sentMessages.isEmpty()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(online ? "the talk never logged in" : "no message reached Unity");
    }
}
