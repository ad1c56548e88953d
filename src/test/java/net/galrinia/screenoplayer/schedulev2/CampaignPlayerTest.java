/*
 * Tests PlayerService together with the V2 player activities: the service fetches the campaigns
 * the fake backend serves for server id s1, downloads their media into the screeno_player folder
 * and stores them in the preferences, and the players show one campaign after another on timed
 * passes. play reproduces the device's start order by holding every networking thread until the
 * service has started, so the campaign answer arrives after the service is running. advanceUntil
 * moves the main looper's clock one second at a time and then runs the service's own looper, so
 * 30-second campaigns change in step. Schedules are lists of weekday windows that cover the whole
 * day, built for today or for another day.
 */
package net.galrinia.screenoplayer.schedulev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.common.ANRequest;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.galrinia.screenoplayer.PlayerTestBase;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVideoView;

/** Scheduled campaigns downloaded by PlayerService and shown by the V2 players. */
public class CampaignPlayerTest extends PlayerTestBase {
    /**
     * The snackbar text in the form visibleTexts writes it, used to detect the Downloading
     * message.
     */
    private static final String DOWNLOADING = "snackbar_text: Downloading ...\n";
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<PlayerService>> services = new ArrayList<>();
    private PrefrenceHelper prefs;
    private File folder;

    @Before
    public void pair() {
        // Every test starts paired with server id s1, the id the campaigns are served for.
        prefs = pairedAs("lobby", "u1", "s1");
        // The folder the service downloads into, where read looks for files.
        folder = new File(app.getExternalFilesDir(null), "screeno_player");
    }

    @After
    public void stopPlayers() {
        // Services are destroyed before the activities are paused and closed.
        services.forEach(ServiceController::destroy);
        activities.forEach(a -> a.pause().stop().destroy());
    }

    @Test
    public void downloadsTheScheduledMediaThenShowsTheImageAndPlaysTheVideo() throws Exception {
        // The mp4 bytes are not a real video; the test checks only the uri given to the VideoView
        // and the start that follows onPrepared.
        byte[] png = png(), mp4 = "not really a video".getBytes();
        Activity player = play(ScheduleV2Type1Activity.class,
                media("ad.png", "image/png", png), media("clip.mp4", "video/mp4", mp4));
        // Downloads run on other threads, so this waits in real time instead of moving the clock.
        idleUntil("the downloads", () -> Arrays.equals(png, read("ad.png")) && Arrays.equals(mp4, read("clip.mp4")));

        ImageView image = player.findViewById(R.id.player_imageView);
        // From here on, campaigns change on the looper clock, so the wait moves the clock forward.
        advanceUntil("the image", () -> image.isShown() && image.getDrawable() instanceof BitmapDrawable);

        VideoView video = player.findViewById(R.id.player_videoView);
        advanceUntil("the video", video::isShown);
        // Once the video shows, the image is hidden.
        assertFalse(image.isShown());
        assertEquals(Uri.fromFile(new File(folder, "clip.mp4")).toString(), shadowOf(video).getVideoURIString());
        // Robolectric does not decode video, so the prepared callback is fired by hand; after it
        // the player starts playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void type2PlaysTheVideoInItsExoPlayerAndStopsItForTheNextCampaign() throws Exception {
        String page = page("welcome");
        Activity player = play(ScheduleV2Type2Activity.class, media("clip.mp4", "video/mp4", new byte[] {1, 2, 3}),
                campaign("welcome", "html", page, today()));
        idleUntil("the download", () -> read("clip.mp4") != null);

        PlayerView view = player.findViewById(R.id.player_videoView);
        advanceUntil("the video", () -> view.getPlayer().getCurrentMediaItem() != null);
        assertTrue(view.isShown());
        // The ExoPlayer item holds the file's plain path, not a file: uri.
        assertEquals(new File(folder, "clip.mp4").getPath(),
                view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(view.getPlayer().getPlayWhenReady());

        WebView web = player.findViewById(R.id.player_webView);
        advanceUntil("the web page", () -> web.isShown() && page.equals(shadowOf(web).getLastLoadedUrl()));
        // Moving on to the web page leaves the ExoPlayer with playWhenReady off.
        assertFalse(view.getPlayer().getPlayWhenReady());
    }

    @Test
    public void offlineTheWebPageIsSkippedAndAMissingFileShowsDownloading() throws Exception {
        prefs.setInternetStatus(false);
        String page = page("welcome");
        Activity player = play(ScheduleV2Type1Activity.class, campaign("welcome", "html", page, today()),
                campaign("gone.png", "image/png", backend.mediaUrl("gone.png"), today()));
        WebView web = player.findViewById(R.id.player_webView);

        // Offline, the web page is passed over without loading anything, and the image whose file
        // is missing shows Downloading.
        advanceUntil("the downloading snack", () -> texts(player).contains(DOWNLOADING));
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertFalse(player.findViewById(R.id.player_imageView).isShown());
        assertNull(read("gone.png"));

        // Back online, the web page loads on a later pass.
        prefs.setInternetStatus(true);
        advanceUntil("the web page", () -> page.equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(web.isShown());
    }

    @Test
    public void anEmptyEntryIsPassedOverAndCampaignsWithoutScheduleKeyOrWithAnEmptyArrayPlay() throws Exception {
        String noKey = page("no-key"), empty = page("empty");
        // Order of entries: an empty object, a campaign with no schedule key, one with an empty
        // schedule array, and one scheduled for another day.
        WebView web = play(ScheduleV2Type1Activity.class, new JSONObject(),
                campaign("no-key", "html", noKey, null),
                campaign("empty", "html", empty, new JSONArray()),
                campaign("other-day", "html", page("other-day"), otherDay())).findViewById(R.id.player_webView);

        advanceUntil("a web page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(noKey, shadowOf(web).getLastLoadedUrl());
        advanceUntil("the next campaign", () -> empty.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void aRepeatedStartKeepsOnePlaybackChainAndOneDownloadReceiver() throws Exception {
        String first = page("first");
        WebView web = play(ScheduleV2Type1Activity.class, campaign("first", "html", first, today()),
                campaign("second", "html", page("second"), today())).findViewById(R.id.player_webView);
        advanceUntil("the first campaign", () -> first.equals(shadowOf(web).getLastLoadedUrl()));

        // A second start command, with start id 2, to the service that is already running.
        services.get(0).startCommand(0, 2);
        shadowOf(serviceLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the first campaign's 30 s are not cut short", first, shadowOf(web).getLastLoadedUrl());
        // One receiver for start_download, so the repeated start did not register a second one.
        assertEquals(1, receivers("start_download"));
    }

    @Test
    public void whenNoCampaignMatchesTheLastOnePlays() throws Exception {
        String last = page("other-day");
        // Neither campaign is scheduled for today, so the last one in the list plays.
        WebView web = play(ScheduleV2Type1Activity.class,
                campaign("another-day", "html", page("another-day"), otherDay()),
                campaign("other-day", "html", last, otherDay())).findViewById(R.id.player_webView);

        advanceUntil("a web page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(last, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aNameOutsideTheContentFolderIsNeitherDownloadedNorPlayed() throws Exception {
        byte[] png = png();
        File outside = new File(folder.getParentFile(), "evil.png"); // where "../evil.png" resolves
        Files.write(outside.toPath(), png);
        Activity player = play(ScheduleV2Type1Activity.class,
                media("../evil.png", "image/png", png), media("ok.mp4", "video/mp4", png));
        // The ok.mp4 download shows the service has worked through the list.
        idleUntil("the other download", () -> read("ok.mp4") != null);

        advanceUntil("the downloading snack", () -> texts(player).contains(DOWNLOADING));
        assertFalse(player.findViewById(R.id.player_imageView).isShown());
        // No request for a media path with a dot-dot segment reached the backend; the message
        // lists all requests if one did.
        assertFalse(backend.requests().toString(), backend.requests().stream().anyMatch(r -> r.startsWith("GET /media/..")));
    }

    /** Builds the player the way the app runs it and the service it starts, then waits for the campaigns. */
    private Activity play(Class<? extends Activity> type, JSONObject... campaigns) throws Exception {
        // The campaigns are served under server id s1, the id pair() stored.
        backend.setCampaigns("s1", new JSONObject().put("campaigns", new JSONArray(Arrays.asList(campaigns))).toString());
        // As on a device: the service the resumed activity asked for starts before the campaign answer arrives.
        // The networking threads wait for it, as resume() runs the main looper, where the answer lands.
        ThreadPoolExecutor network = staticValue(ANRequest.class, "EXECUTOR");
        // Each pool thread gets a task that blocks on this latch; with a pool of N threads, N
        // blocked tasks leave every networking request queued until the service starts.
        CountDownLatch serviceStarted = new CountDownLatch(1);
        for (int i = 0; i < network.getMaximumPoolSize(); i++) {
            network.execute(() -> {
                try {
                    serviceStarted.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the pool thread still sees it.
                    Thread.currentThread().interrupt();
                }
            });
        }
        ActivityController<? extends Activity> activity;
        try {
            // Built without visible(), so the service start that resume asks for can be read
            // before the window is shown.
            activity = Robolectric.buildActivity(type).create().start().postCreate(null).resume();
            activities.add(activity);
            // The intent that resume started, taken off the shadow's queue and used to build the
            // real service.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
            services.add(Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1));
        } finally {
            // In a finally block, so the networking threads are released even if building the
            // activity or service fails.
            serviceStarted.countDown();
        }
        activity.visible();
        // The stored response stays "[]" until the campaigns have been saved.
        idleUntil("the stored campaigns", () -> !prefs.getResponse().equals("[]"));
        return activity.get();
    }

    /**
     * Moves the clock a second at a time until the condition holds; each second the service's
     * thread runs its due passes before the clock moves on.
     */
    private static void advanceUntil(String what, BooleanSupplier condition) {
        // Returning false after one step keeps idleUntil looping until the condition holds.
        idleUntil(what, () -> {
            if (condition.getAsBoolean()) return true;
            // Runs the main looper's tasks due within the next second, so timed switches happen in
            // order.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(serviceLooper()).idle();
            return false;
        });
    }

    /** How many receivers the app's local broadcasts of the action reach. */
    private int receivers(String action) {
        // Reads LocalBroadcastManager's private mActions map, keyed by action, to count receivers.
        Map<String, List<?>> actions = fieldValue(LocalBroadcastManager.getInstance(app), LocalBroadcastManager.class, "mActions");
        return actions.get(action).size();
    }

    private static Looper serviceLooper() {
        // PlayerService keeps its Handler in a static field; its looper is the service's worker
        // thread.
        return PlayerTestBase.<Handler>staticValue(PlayerService.class, "handler").getLooper();
    }

    private JSONObject media(String name, String type, byte[] bytes) throws Exception {
        backend.addMedia(name, bytes);
        // Each media campaign is scheduled for the whole of today.
        return campaign(name, type, backend.mediaUrl(name), today());
    }

    private static JSONObject campaign(String name, String type, String url, JSONArray schedule) throws Exception {
        JSONObject campaign = new JSONObject().put("original_name", name).put("file_type", type)
                .put("duration", 30).put("file_url", url);
        // A null schedule leaves the key out entirely, which differs from an empty array.
        return schedule == null ? campaign : campaign.put("schedule", schedule);
    }

    private static JSONArray today() throws Exception {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting 1 gives 0 to 6, so
        // Wednesday (4) becomes 3.
        return wholeDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    }

    private static JSONArray otherDay() throws Exception {
        // The modulo gives the following weekday in the same 0-based numbering: Wednesday (4)
        // gives 4, Thursday, and Saturday (7) gives 0, Sunday, so the result never matches today.
        return wholeDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7);
    }

    private static JSONArray wholeDay(int weekday) throws Exception {
        // The window covers the whole day, from 00:00:00.000 to 23:59:59.999 on the epoch date,
        // and the weekday goes in value as a string.
        return new JSONArray().put(new JSONObject().put("start", "1970-01-01T00:00:00.000Z")
                .put("end", "1970-01-01T23:59:59.999Z").put("value", String.valueOf(weekday)));
    }

    private String page(String name) {
        // Page urls on the fake backend; they are only compared with what the web view loaded.
        return backend.origin() + "/pages/" + name + ".html";
    }

    private byte[] read(String name) {
        // Returns null for a missing file, so callers can wait for a download or check that none
        // happened.
        try {
            return Files.readAllBytes(new File(folder, name).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    private static String texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    private static byte[] png() {
        // A 4 by 4 red bitmap compressed as PNG; PNG is lossless, so the quality argument of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
