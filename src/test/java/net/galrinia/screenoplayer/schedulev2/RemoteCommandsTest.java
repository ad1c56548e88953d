package net.galrinia.screenoplayer.schedulev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galrinia.screenoplayer.PlayerTestBase;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.analyticslogger.AnalyticsLoggerClass;
import net.galrinia.screenoplayer.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Remote commands, screenshots, live logs and connectivity on the V2 VideoView player of a paired device. */
public class RemoteCommandsTest extends PlayerTestBase {
    private static final String[] REPLY_TOPICS =
            {"cmd_screenshot_u1_lobby", "cmd_check_status_u1_lobby", "cmd_sendlog_u1_lobby"};
    private final AWSIotMqttManager remote = new AWSIotMqttManager("test", "local");
    private final List<String> replies = new ArrayList<>();
    private final List<ActivityController<ScheduleV2Type1Activity>> players = new ArrayList<>();
    private PrefrenceHelper prefs;

    @Before
    public void listen() {
        for (String topic : REPLY_TOPICS) {
            remote.subscribeToTopic(topic, AWSIotMqttQos.QOS0, (t, data) -> replies.add(t + " " + new String(data)));
        }
    }

    @After
    public void closePlayers() {
        remote.disconnect();
        for (ActivityController<ScheduleV2Type1Activity> player : players) {
            Lifecycle.State state = player.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) player.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) player.stop();
            player.destroy();
        }
    }

    private ScheduleV2Type1Activity startPlayer() {
        prefs = pairedAs("lobby", "u1", "s1");
        ActivityController<ScheduleV2Type1Activity> player = Robolectric.buildActivity(ScheduleV2Type1Activity.class).setup();
        players.add(player);
        shadowOf(app).clearNextStartedActivities();
        return player.get();
    }

    private void send(String cmd) {
        remote.publishData(("{\"message\":{\"cmd\":\"" + cmd + "\"}}").getBytes(), "cmd_lobby_u1", AWSIotMqttQos.QOS0);
    }

    private void assertRestartedAtMain(ScheduleV2Type1Activity player) {
        assertTrue(player.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private int campaignRequests() {
        return (int) backend.requests().stream().filter(r -> r.endsWith("/getCampaignForApp")).count();
    }

    @Test
    public void unpairCommandAndButtonClearThePairingAndRestartAtMain() {
        ScheduleV2Type1Activity player = startPlayer();
        send("unpair");
        assertEquals("NA", prefs.getScreenName());
        assertFalse(prefs.getIsPaired());
        assertRestartedAtMain(player);

        player = startPlayer();
        player.findViewById(R.id.unpairButton).performClick();
        assertEquals("NA", prefs.getScreenName());
        assertRestartedAtMain(player);
    }

    @Test
    public void refreshCommandAndButtonRestartAtMainKeepingThePairing() {
        ScheduleV2Type1Activity player = startPlayer();
        send("refresh");
        assertRestartedAtMain(player);
        assertEquals("lobby", prefs.getScreenName());

        player = startPlayer();
        player.findViewById(R.id.configurationButton).performClick();
        assertRestartedAtMain(player);
        assertEquals("lobby", prefs.getScreenName());
        assertTrue(prefs.getIsPaired());
    }

    @Test
    public void screenShotIsUploadedAndItsUrlPublished() throws Exception {
        startPlayer();
        send("screen_shot");
        idleUntil("the screenshot url", () -> !replies.isEmpty());

        Map<String, String> upload = backend.lastUpload();
        assertEquals("lobby", upload.get("screen_name"));
        assertEquals("u1", upload.get("user_id"));
        byte[] jpeg = backend.lastUploadBytes();
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        String reply = replies.get(0);
        assertTrue(reply, reply.startsWith("cmd_screenshot_u1_lobby "));
        JSONObject shot = new JSONObject(reply.substring(reply.indexOf(' ') + 1)).getJSONObject("screenshot");
        assertEquals(backend.mediaUrl(upload.get("screenshot_name") + ".jpg"), shot.getString("screenshot_url"));
        assertEquals("lobby", shot.getString("screen_name"));
        assertEquals(1, replies.size());
    }

    @Test
    public void checkStatusAnswersOnlineAndMalformedMessagesAreIgnored() {
        ScheduleV2Type1Activity player = startPlayer();
        remote.publishData("not json".getBytes(), "cmd_lobby_u1", AWSIotMqttQos.QOS0);
        remote.publishData("{\"message\":{}}".getBytes(), "cmd_lobby_u1", AWSIotMqttQos.QOS0);
        assertFalse(player.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("lobby", prefs.getScreenName());

        send("check_status");
        assertEquals(List.of("cmd_check_status_u1_lobby {\"status\":\"Online\"}"), replies);
    }

    @Test
    public void playsArePublishedLiveOnlyWhileLiveLogsAreOn() {
        startPlayer();
        send("start_live_logs");
        new AnalyticsLoggerClass(7, "ad.png");
        idleUntil("the first log", () -> backend.s3Objects().size() == 2);
        assertEquals(1, replies.size());
        assertTrue(replies.get(0), replies.get(0).startsWith("cmd_sendlog_u1_lobby "));
        assertTrue(replies.get(0), replies.get(0).contains("\"ad.png\""));

        send("stop_live_logs");
        new AnalyticsLoggerClass(7, "ad.png");
        idleUntil("the second log", () -> backend.s3Objects().size() == 4);
        assertEquals(2, backend.postedLogs().size());
        assertEquals(1, replies.size());
    }

    @Test
    public void pausedPlayerNoLongerReceivesCommands() {
        ScheduleV2Type1Activity player = startPlayer();
        players.get(0).pause();
        send("refresh");
        send("check_status");
        assertFalse(player.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void connectivityChangeIsStoredAndOnlyComingOnlineReloadsAndReconnects() {
        startPlayer();
        idleUntil("the first campaign loads", () -> campaignRequests() == 2);
        List<Boolean> broadcasts = new ArrayList<>();
        BroadcastReceiver spy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getBooleanExtra("internet_status", false));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(spy, new IntentFilter("internet_status"));
        try {
            // The broker connection drops; only a reconnect brings commands back.
            net.galrinia.screenoplayer.App.getAwsIotMqttManager().disconnect();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(false), broadcasts);
            assertFalse(prefs.getInternetStatus());
            send("check_status");
            assertTrue(replies.isEmpty());

            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleUntil("the campaign reload", () -> campaignRequests() == 3);
            assertEquals(List.of(false, true), broadcasts);
            assertTrue(prefs.getInternetStatus());
            assertEquals("s1", backend.lastBody("getCampaignForApp").optString("screen_id"));
            send("check_status");
            assertEquals(List.of("cmd_check_status_u1_lobby {\"status\":\"Online\"}"), replies);
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(spy);
        }
    }
}
