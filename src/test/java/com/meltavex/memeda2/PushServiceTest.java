/*
 * Robolectric tests cover the push side of the app. PushStartService, started from Unity, logs the
 * talk connection in to a local TalkServer. The AutoStarter alarm restarts the service only after
 * login. PushUtils starts and stops the service, a talk address broadcast rewrites Config, and
 * TalkManager builds a client info string. Login info and login status have to be set on the
 * activity before the service runs. The test that connects stops the talk and the server in
 * finally, so no connection outlives it.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.meltavex.memeda2.push.AutoStarter;
import com.meltavex.memeda2.push.MemedaPushManager;
import com.meltavex.memeda2.push.PushStartService;
import com.meltavex.memeda2.push.PushUtils;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.utils.Config;
import com.meltavex.sdk.talk.utils.OnTalkAdressChangeReceiver;
import com.meltavex.sdk.talk.utils.OnTalkAdressChangeReceiver.KEY;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /** unityServiceStart starts PushStartService, whose timer starts the talk after 5 s. */
    @Test
    public void serviceStartConnectsTalk() throws Exception {
        // The server is started before launch so the talk client has something to connect to;
        // finally stops it even when an assertion fails.
        TalkServer server = TestHost.startServer();
        try {
            MemedaMainActivity game = TestHost.launch();
            TestHost.setWifi(true);
            // User info and login status come before the service starts; without them the service
            // stops itself, as the next test shows.
            game.unityInitUserInfo("alice", String.valueOf(TestHost.UID), TestHost.TICKET, "");
            game.unitySetLoginStatus();
            game.unityServiceStart();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(PushStartService.class.getName(), started.getComponent().getClassName());
            // Robolectric does not run a started service on its own: buildService with the
            // captured intent creates it and delivers onStartCommand with flags 0 and start id 1.
            ServiceController<PushStartService> service = Robolectric.buildService(PushStartService.class, started)
                    .create().startCommand(0, 1);
            assertTrue(PushStartService.isStart);
            // Done once the server sees TestHost.UID online.
            TestHost.idleUntil("the talk login", () -> server.isOnline(TestHost.UID));
            service.destroy();
        } finally {
            // Stops the talk through the manager singleton before the server goes down.
            MemedaPushManager.getInstance().stopTalk();
            server.stop();
        }
    }

    /** userId "0" stops the service; its end sets the AutoStarter alarm, which restarts it only when logged in; PushUtils. */
    @Test
    public void autoStarterAndPushUtils() throws Exception {
        MemedaMainActivity game = TestHost.launch();
        TestHost.setWifi(true);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Built with no user info, so the service stops itself during create and isStart stays
        // false.
        ServiceController<PushStartService> service = Robolectric.buildService(PushStartService.class).create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(PushStartService.isStart);
        // Destroying the service is what schedules the AutoStarter alarm searched for below.
        service.destroy();
        AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = null;
        // Keeps the alarm whose saved intent has AutoStarter.ACTION; if several match, the last
        // one wins.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(am).getScheduledAlarms()) {
            if (AutoStarter.ACTION.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = scheduled.operation;
            }
        }
        assertNotNull(alarm);

        game.unityServiceStart();
        // The alarm fires before login status is set, so no service start is recorded.
        alarm.send();
        // Idling the main looper delivers the alarm's broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedService());
        game.unitySetLoginStatus();
        // After unitySetLoginStatus the same alarm does start PushStartService.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushStartService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // Both PushUtils calls go through the service: stopTalk records a stop of PushStartService
        // and startTalk a start.
        PushUtils.stopTalk();
        assertEquals(PushStartService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        PushUtils.startTalk();
        assertEquals(PushStartService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    /** The talk address broadcast switches Config's host and ports; an empty host changes nothing. */
    @Test
    public void talkAddressBroadcastSwitchesConfig() {
        TestHost.setWifi(true);
        Context app = RuntimeEnvironment.getApplication();
        // The host and both ports are sent as extras keyed by the KEY enum names.
        app.sendBroadcast(new Intent(OnTalkAdressChangeReceiver.TALK_CONFIG_BRAODCAST_ACTION)
                .putExtra(KEY.TALK_HOST.name(), "talk2.example").putExtra(KEY.TALK_HTTP_PORT.name(), 8080)
                .putExtra(KEY.TALK_SOCKET_PORT.name(), 9090));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("talk2.example", Config.SOCKET_URL);
        assertEquals(9090, Config.SOCKET_DEFAULT_PORT);
        assertEquals("http://talk2.example:8080/talk", Config.HTTP_TALK_URL);
        assertEquals("http://talk2.example:8080/send", Config.HTTP_SEND_URL);

        // An empty host comes with a new socket port, and the receiver leaves every checked Config
        // field as it was, port included.
        app.sendBroadcast(new Intent(OnTalkAdressChangeReceiver.TALK_CONFIG_BRAODCAST_ACTION)
                .putExtra(KEY.TALK_HOST.name(), "").putExtra(KEY.TALK_SOCKET_PORT.name(), 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("talk2.example", Config.SOCKET_URL);
        assertEquals(9090, Config.SOCKET_DEFAULT_PORT);
    }

    /** getClientInfoInLine("net,ver,os") on Wi-Fi; mobile data with no extra info is 2g; without a network net is empty. */
    @Test
    public void clientInfoInLine() {
        TestHost.setWifi(true);
        // The argument lists field names, and the answer joins their values with ';' in the same
        // order; here os gives "Android-35".
        assertEquals("wifi;1.0.0;Android-35", TalkManager.getClientInfoInLine("net,ver,os"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network with subtype 0 reports its net field as 2g.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("2g;1.0.0;Android-35", TalkManager.getClientInfoInLine("net,ver,os"));
        TestHost.setWifi(false);
        // With no network the first field is empty but its separator stays.
        assertEquals(";1.0.0;Android-35", TalkManager.getClientInfoInLine("net,ver,os"));
    }
}
