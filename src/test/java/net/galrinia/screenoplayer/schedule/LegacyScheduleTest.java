/*
 * Tests the legacy ScheduleActivity: the playlists the fake backend serves, the downloads of their
 * media, what the screen shows, the play logs it posts, MQTT remote commands and the unpair
 * button. Playlist and item JSON are built by string concatenation, with play windows set as
 * offsets from the current time. play registers every controller it builds, so stopPlaying and the
 * @After step pause all of them and stop their loops. Reflection helpers count the download
 * engine's listeners and the threads inside a player loop, so a pause and resume can be shown to
 * leave one loop and no extra listener. Since loops from earlier tests can still post logs, logs
 * are picked out by their content.
 */
package net.galrinia.screenoplayer.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.tonyodev.fetch2.Fetch;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import net.galrinia.screenoplayer.PlayerTestBase;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The legacy playlist player ScheduleActivity, its presenter and ScheduleInteractor. */
public class LegacyScheduleTest extends PlayerTestBase {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * PNG bytes served as media, later compared byte for byte with the downloaded file.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    /**
     * Holds every player this test built, so teardown can pause each one.
     */
    private final List<ActivityController<ScheduleActivity>> started = new ArrayList<>();
    /**
     * Set only by the remote-command test and disconnected after it.
     */
    private AWSIotMqttManager remote;

    @After
    public void stopPlayers() {
        stopPlaying();
        if (remote != null) remote.disconnect();
    }

    /** onPause stops the loops and the static timers. */
    private void stopPlaying() {
        // Pausing each player ends its loop; clearing the list keeps a later call from closing the
        // same controllers twice.
        for (ActivityController<ScheduleActivity> c : started) c.pause().stop().destroy();
        started.clear();
    }

    private static String at(long offset) {
        // at(-DAY) is the same moment one day earlier, and at(DAY) the same moment one day later.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        return f.format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * The values are pasted in without escaping, so names and urls passed here must not contain
     * quotes.
     */
    private static String playlist(String name, long from, long to, String... items) {
        return "{\"playlist_name\":\"" + name + "\",\"to_be_played_from\":\"" + at(from) + "\",\"to_be_played_to\":\""
                + at(to) + "\",\"playlist_data\":[" + String.join(",", items) + "]}";
    }

    private static String item(String type, String content, String fileUrl, String originalName) {
        return "{\"duration\":\"1\",\"type\":\"" + type + "\",\"content\":\"" + content + "\",\"file_url\":\""
                + fileUrl + "\",\"original_name\":\"" + originalName + "\"}";
    }

    /**
     * The playlists are served for screen lobby before the player is built, so its first poll gets
     * them.
     */
    private ScheduleActivity play(String playlists) {
        backend.setPlaylists("lobby", playlists);
        ActivityController<ScheduleActivity> c = Robolectric.buildActivity(ScheduleActivity.class).setup();
        started.add(c);
        return c.get();
    }

    private static boolean shows(ScheduleActivity a, int id) {
        return a.findViewById(id).isShown();
    }

    private static boolean showsText(ScheduleActivity a, String text) {
        TextView t = a.findViewById(R.id.player_textView);
        return t.isShown() && text.contentEquals(t.getText());
    }

    private File contentFile(String name) {
        return new File(app.getExternalFilesDir(null), "screeno_player/" + name);
    }

    /** The listeners on the download engine that the players share. */
    private static int fetchListeners() {
        // Reads the static ENGINES map in Fetch.Impl and takes its first engine, the one the
        // players share.
        Map<String, Fetch> engines = staticValue(Fetch.Impl.class, "ENGINES");
        Fetch engine = engines.values().iterator().next();
        return PlayerTestBase.<List<?>>fieldValue(engine, engine.getClass(), "listeners").size();
    }

    /** The threads now in a player loop; earlier tests' loops end within their sleep. */
    private static long playerLoops() {
        // Counts the live threads that have ScheduleInteractor.startPlaying on their stack.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().equals(ScheduleInteractor.class.getName()) && frame.getMethodName().equals("startPlaying"))).count();
    }

    /** Other tests' players may still log their last item, so logs are picked by content. */
    private JSONObject playLog(String content) {
        // Returns the first posted log whose content matches, or null if none has arrived yet.
        return backend.postedLogs().stream().filter(l -> content.equals(l.optString("content"))).findFirst().orElse(null);
    }

    @Test
    public void downloadsShowsAndLogsTheCurrentPlaylistsImage() throws Exception {
        PrefrenceHelper prefs = pairedAs("lobby", "u1", "s1");
        backend.addMedia("ad.png", PNG);
        // The window runs from a day ago to a day ahead, so it holds now.
        ScheduleActivity player = play("[" + playlist("Lobby loop", -DAY, DAY,
                item("image/png", "ad.png", backend.mediaUrl("ad.png"), "Welcome.png")) + "]");

        idleUntil("the current playlist", () -> "Lobby loop".equals(prefs.getCurrentPlaylistName()));
        // A fresh device shows "No New Playlist" and polls again after 10 s.
        idleUntil("the downloaded image", () -> contentFile("ad.png").exists());
        assertArrayEquals(PNG, Files.readAllBytes(contentFile("ad.png").toPath()));
        ImageView image = player.findViewById(R.id.player_imageView);
        idleUntil("the image on screen", () -> image.isShown() && image.getDrawable() != null);

        idleUntil("the play log", () -> playLog("Welcome.png") != null);
        JSONObject log = playLog("Welcome.png");
        // The play log carries this event id along with the playlist and screen names.
        assertEquals(7, log.getInt("event_id"));
        assertEquals("Lobby loop", log.getString("playlist_name"));
        assertEquals("lobby", log.getString("screen_name"));
    }

    @Test
    public void onlyAPlaylistWhoseWindowHoldsNowIsPlayed() throws Exception {
        PrefrenceHelper prefs = pairedAs("lobby", "u1", "s1");
        // An html item whose file url is lemma; the player shows it in the lemmaAdView slot, not
        // in the web view.
        String lemma = item("html", "lemma.html", "lemma", "Lemma");
        // Three cases with no current playlist: a window in the future, a window in the past, and
        // no playlists at all.
        String[] notCurrent = {
                "[" + playlist("Later", DAY, 2 * DAY, lemma) + "]",
                "[" + playlist("Earlier", -2 * DAY, -DAY, lemma) + "]",
                "[]"};
        for (String playlists : notCurrent) {
            // The screen was playing "Old", which the server no longer schedules now.
            prefs.setCurrentPlaylistName("Old");
            prefs.setCurrentPlaylist(playlist("Old", -DAY, DAY, lemma));
            ScheduleActivity player = play(playlists);
            idleUntil("no playlist for " + playlists, () -> showsText(player, "No New Playlist"));
            // The stale name "Old" is cleared to an empty string.
            assertEquals("", prefs.getCurrentPlaylistName());
            // Stops this round's player before the next round, so two players don't write the same
            // preferences at once.
            stopPlaying();
        }

        // A later entry whose window does not hold now leaves the current one playing.
        String now = playlist("Now", -DAY, DAY, item("html", "lemma.html", "lemma", "Now item"));
        // Stored in the form JSONObject prints, as the playlist the screen is already playing.
        prefs.setCurrentPlaylist(new JSONObject(now).toString()); // already playing
        play("[" + now + "," + playlist("Later", DAY, 2 * DAY, lemma) + "]");
        // At least two logs for the item show the current playlist played again and was not
        // replaced by the later entry.
        idleUntil("two plays of the current playlist",
                () -> backend.postedLogs().stream().filter(l -> "Now item".equals(l.optString("content"))).count() >= 2);
    }

    @Test
    public void offlineAPlaylistOfWebItemsAloneIsStillShown() throws Exception {
        PrefrenceHelper prefs = pairedAs("lobby", "u1", "s1");
        // Marks the device offline, so the web page item is not shown but the lemma item still is.
        prefs.setInternetStatus(false);
        String web = playlist("Web", -DAY, DAY, item("html", "page.html", backend.origin() + "/page.html", "Page"),
                item("html", "lemma.html", "lemma", "Lemma"));
        prefs.setCurrentPlaylist(new JSONObject(web).toString()); // already playing
        ScheduleActivity player = play("[" + web + "]");
        idleUntil("the lemma slot", () -> shows(player, R.id.lemmaAdView));
    }

    @Test
    public void playsTheItemsInTurn() throws Exception {
        PrefrenceHelper prefs = pairedAs("lobby", "u1", "s1");
        File ad = contentFile("ad.png"); // downloaded earlier
        ad.getParentFile().mkdirs();
        // The file is on disk beforehand, so the image plays without a download; gone.png exists
        // on neither side.
        Files.write(ad.toPath(), PNG);
        String page = backend.origin() + "/page.html";
        String loop = playlist("Lobby loop", -DAY, DAY,
                item("image/png", "ad.png", backend.mediaUrl("ad.png"), "Ad.png"),
                item("html", "page.html", page, "Page"),
                item("html", "lemma.html", "lemma", "Lemma"),
                item("image/png", "gone.png", backend.mediaUrl("gone.png"), "Gone.png"));
        prefs.setCurrentPlaylist(new JSONObject(loop).toString()); // already playing
        ScheduleActivity player = play("[" + loop + "]");

        ImageView image = player.findViewById(R.id.player_imageView);
        idleUntil("the image", () -> image.isShown() && image.getDrawable() != null);
        WebView web = player.findViewById(R.id.player_webView);
        idleUntil("the web page", web::isShown);
        // The web view loaded the item's file url.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        idleUntil("the lemma slot", () -> shows(player, R.id.lemmaAdView));
        assertFalse(web.isShown());
        // gone.png cannot be downloaded, so its turn shows the wait text instead of the image.
        idleUntil("the wait text for the missing file", () -> showsText(player, "Wait Till Download Complete"));
        assertFalse(image.isShown());

        // Paused (covered or switched off) and resumed, the player plays again, in one loop whose
        // next pass adds no second download listener.
        int listeners = fetchListeners();
        // Each pass tries gone.png again, so a new request for it marks a finished pass after the
        // resume.
        LongSupplier goneRequests = () -> backend.requests().stream().filter(r -> r.startsWith("GET /media/gone.png")).count();
        long gone = goneRequests.getAsLong();
        // Pauses and resumes the same controller, as when the screen is covered or turned off and
        // on.
        started.get(0).pause().resume();
        idleUntil("the image after a resume", () -> shows(player, R.id.player_relativeLayout) && image.isShown());
        idleUntil("the next pass's download", () -> goneRequests.getAsLong() > gone);
        assertEquals(listeners, fetchListeners());
        // The loop from before the pause ends after its sleep, leaving just the loop the resume
        // started.
        idleUntil("the loop before the pause to end", () -> playerLoops() == 1);
    }

    @Test
    public void obeysRemoteCommandsAndTheUnpairButton() throws Exception {
        PrefrenceHelper prefs = pairedAs("lobby", "u1", "s1");
        ScheduleActivity player = play("[]");
        // Held in a field so the @After step disconnects it even when an assertion fails.
        remote = new AWSIotMqttManager("test", "local");
        AtomicReference<String> published = new AtomicReference<>();
        // The player answers on a reply topic named with the user before the screen:
        // cmd_screenshot_u1_lobby.
        remote.subscribeToTopic("cmd_screenshot_u1_lobby", AWSIotMqttQos.QOS0, (t, data) -> published.set(new String(data)));

        // Commands go to a topic named with the screen before the user, cmd_lobby_u1, the reverse
        // of the reply topic's order.
        remote.publishData("{\"message\":{\"cmd\":\"screen_shot\"}}".getBytes(), "cmd_lobby_u1", AWSIotMqttQos.QOS0);
        idleUntil("the screenshot url", () -> published.get() != null);
        Map<String, String> upload = backend.lastUpload();
        assertEquals("lobby", upload.get("screen_name"));
        assertEquals("u1", upload.get("user_id"));
        byte[] jpeg = backend.lastUploadBytes();
        // A JPEG begins with the bytes 0xFF 0xD8, so this checks the upload is a JPEG and not some
        // other format.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // The reply names the uploaded screenshot, with .jpg appended to the screenshot_name field
        // of the upload.
        assertTrue(published.get(), published.get().contains(upload.get("screenshot_name") + ".jpg"));

        remote.publishData("{\"message\":{\"cmd\":\"refresh\"}}".getBytes(), "cmd_lobby_u1", AWSIotMqttQos.QOS0);
        // Checked without idling: the refresh has already finished the player and started
        // MainActivity by the time publishData returns.
        assertTrue(player.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Unpairing clears the flag, resets the screen name to NA and starts MainActivity.
        player.findViewById(R.id.unpairButton).performClick();
        assertFalse(prefs.getIsPaired());
        assertEquals("NA", prefs.getScreenName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
