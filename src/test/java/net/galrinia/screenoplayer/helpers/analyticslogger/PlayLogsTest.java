/*
 * Checks play logging end to end. Each AnalyticsLoggerClass constructor starts the work, and the
 * tests then inspect what the backend received or what the Room store holds. Connectivity is
 * switched through the shadow ConnectivityManager, and time passes by idling the main looper,
 * where AnalyticsLoggerUtility's handler runs the periodic pass. Uploads finish on other threads,
 * so every check waits through idleUntil or awaitIdle first.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.ANRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import net.galrinia.screenoplayer.PlayerTestBase;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.helpers.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Play logs go to postPlayerLogs and S3 online, and through the local store offline. */
public class PlayLogsTest extends PlayerTestBase {

    /**
     * Writes the paired screen "lobby" for user u1 with id id1 and playlist "Spring", then returns
     * the campaign JSON the logger gets. Calling it before each logger means the preferences are
     * ready when the log is built.
     */
    private JSONObject played() throws Exception {
        pairedAs("lobby", "u1", "id1").setCurrentPlaylistName("Spring");
        return new JSONObject().put("campaign_name", "Spring sale").put("campaign_id", "c1");
    }

    @Test
    public void onlinePlayIsPostedAndWrittenToS3UnderScreenThenContent() throws Exception {
        new AnalyticsLoggerClass(7, "ad.png", played());
        // The post and both S3 puts finish on background threads, so the test waits for all three.
        idleUntil("the log and both S3 objects", () -> backend.postedLogs().size() == 1 && backend.s3Objects().size() == 2);

        JSONObject log = backend.postedLogs().get(0);
        assertEquals("u1", log.getString("user_id"));
        assertEquals("lobby", log.getString("screen_name"));
        assertEquals(7, log.getInt("event_id"));
        assertTrue(log.getBoolean("connected"));
        assertEquals("ad.png", log.getString("content"));
        assertEquals("Spring", log.getString("playlist_name"));
        assertEquals("id1", log.getString("screen_id"));
        // The base class sets UTC, so the app's time and Utility.getDate here use the same day.
        assertTrue(log.getString("time"), log.getString("time").matches(Utility.getDate() + " \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Spring sale", log.getString("campaign_name"));
        assertEquals("c1", log.getString("campaign_id"));

        // Path-style keys: the bucket from resources, then user id and date, as in
        // "/<bucket>/u1/<date>".
        String prefix = "/" + app.getString(R.string.aws_bucket_name) + "/u1/" + Utility.getDate();
        List<String> paths = new ArrayList<>(backend.s3Objects().keySet());
        // Takes the text after the last "___"; for example, "ad.png___12345" gives "12345", and
        // both keys must share it.
        String unix = paths.get(0).substring(paths.get(0).lastIndexOf("___") + 3);
        assertTrue(unix, unix.matches("\\d+"));
        assertEquals(prefix + "/screen/lobby/ad.png___" + unix, paths.get(0));
        assertEquals(prefix + "/content/ad.png/lobby___" + unix, paths.get(1));
        for (String path : paths) {
            Map<String, String> meta = backend.s3Metadata(path);
            // Each object carries the event's category, action and label JSON as x-amz-meta
            // headers.
            assertEquals(new JSONObject().put("user_id", "u1").put("screen_name", "lobby").toString(), meta.get("x-amz-meta-event_category"));
            assertEquals(7, new JSONObject(meta.get("x-amz-meta-event_action")).getInt("event_id"));
            assertEquals("ad.png", new JSONObject(meta.get("x-amz-meta-event_label")).getString("content"));
        }

        // Event 9 (HDMI was off while playing) marks the content.
        new AnalyticsLoggerClass(9, "ad.png", played());
        idleUntil("the event 9 log and its S3 objects", () -> backend.postedLogs().size() == 2 && backend.s3Objects().size() == 4);
        // For event 9 the content becomes "Logging_Stopped_ad.png" in both the post and the
        // content key.
        assertEquals("Logging_Stopped_ad.png", backend.postedLogs().get(1).getString("content"));
        assertEquals(9, backend.postedLogs().get(1).getInt("event_id"));
        assertTrue(backend.s3Objects().keySet().stream().anyMatch(p -> p.startsWith(prefix + "/content/Logging_Stopped_ad.png/lobby___")));
    }

    @Test
    public void offlinePlayIsStoredAndUploadedByThePeriodicPassOnceOnline() throws Exception {
        // A disconnected Wi-Fi network makes the logger store the log instead of posting it.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        new AnalyticsLoggerClass(7, "ad.png", played());
        idleUntil("the stored log", () -> storedLogs().size() == 1);
        AnalyticsLog stored = storedLogs().get(0);
        assertEquals("ad.png", stored.getContent());
        assertEquals(Utility.getDate(), stored.getDate());
        assertEquals("c1", new JSONObject(stored.getLabel()).getString("campaign_id"));
        assertTrue(!new JSONObject(stored.getAction()).getBoolean("connected"));

        passes(1);  // still offline: the pass keeps it and posts nothing
        assertEquals(1, storedLogs().size());
        assertEquals(0, backend.postedLogs().size());

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After reconnecting, a single pass uploads the stored log and deletes its row.
        passes(1);
        idleUntil("the upload and the delete", () -> backend.postedLogs().size() == 1 && storedLogs().isEmpty());
        JSONObject log = backend.postedLogs().get(0);
        assertEquals("ad.png", log.getString("content"));
        assertEquals(7, log.getInt("event_id"));
        // The uploaded log keeps connected false from play time, not from upload time.
        assertTrue(!log.getBoolean("connected"));
        assertEquals("c1", log.getString("campaign_id"));
        idleUntil("both S3 objects", () -> backend.s3Objects().size() == 2);
    }

    @Test
    public void passKeepsRunningAfterFindingNothingStored() throws Exception {
        JSONObject toSend = played();
        passes(1);  // online since start, nothing stored
        // A null active network counts as offline, like the disconnected one above.
        setNetwork(null);
        new AnalyticsLoggerClass(7, "ad.png", toSend);
        idleUntil("the stored log", () -> storedLogs().size() == 1);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // These passes run only if the pass that found an empty store scheduled the next one;
        // otherwise the later log would never be posted.
        passes(2);
        idleUntil("the upload of the log stored later", () -> backend.postedLogs().size() == 1 && storedLogs().isEmpty());
    }

    @Test
    public void logsTheServerRefusesStayStoredAndArePostedOnceAPass() throws Exception {
        setNetwork(null);
        new AnalyticsLoggerClass(7, "ad.png", played());
        new AnalyticsLoggerClass(7, "promo.png", played());
        idleUntil("the stored logs", () -> storedLogs().size() == 2);
        // From here the backend rejects every posted log, so each upload fails and both rows stay.
        backend.refuseLogs(true);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (int pass = 1; pass <= 2; pass++) {
            passes(1);
            // Each pass tries both stored logs, so the count grows by two: 2 after pass 1, 4 after
            // pass 2.
            long expected = 2L * pass;
            // The next pass is scheduled only once this one has heard back about every upload.
            idleUntil("the uploads of pass " + pass, () -> uploads() >= expected && nextPassScheduled());
        }
        // Lets all that the passes set off run: one more pass per failed upload would upload again.
        for (int step = 0; step < 3; step++) {
            // Each round waits for the AsyncTask pool, then the networking pool, then runs
            // main-looper callbacks; three rounds cover work that one stage starts in the next.
            awaitIdle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
            awaitIdle(staticValue(ANRequest.class, "EXECUTOR"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly 4 means the failed uploads set off no extra passes; nothing was accepted, and
        // both rows remain.
        assertEquals(4, uploads());
        assertEquals(0, backend.postedLogs().size());
        assertEquals(2, storedLogs().size());
    }

    /**
     * True while the private handler holds the processlogs runnable, meaning the next pass is
     * queued.
     */
    private static boolean nextPassScheduled() {
        Handler handler = staticValue(AnalyticsLoggerUtility.class, "handler");
        return handler.hasCallbacks(staticValue(AnalyticsLoggerUtility.class, "processlogs"));
    }

    /** Each upload attempt puts one screen-keyed S3 object after its post. */
    private long uploads() {
        // Matches request lines such as "PUT /<bucket>/u1/<date>/screen/lobby/ad.png___12345".
        return backend.requests().stream().filter(r -> r.matches("PUT .*/screen/lobby/(ad|promo)\\.png___\\d+")).count();
    }

    private void setNetwork(NetworkInfo networkInfo) {
        // Sets what getActiveNetworkInfo returns inside the app; null means no network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(networkInfo);
    }

    /** Lets the 10 s pass that App.onCreate started run that many times. */
    private static void passes(int count) {
        for (int i = 0; i < count; i++) {
            // idleFor moves the looper clock on 10 s, running the pass that falls due; idle then
            // runs what that pass posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The app reads its store on AsyncTask threads; Room refuses the main thread. */
    private List<AnalyticsLog> storedLogs() {
        // A fresh one-thread executor per call, shut down afterwards; get blocks the test until
        // the query returns.
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            return reader.submit(() -> AnalyticsDatabase.getAnalyticsDatabase(app).analyticsLogDao().getAnalyticsLogs()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            reader.shutdown();
        }
    }
}
