/*
 * Cycles through the campaigns of the stored playlist on a background thread and tells the screen
 * what to show through local "play_content" broadcasts. One Runnable, posted to a static Handler,
 * reads the saved response on each pass, takes the campaign at the current index and checks its
 * schedule windows against today's day and time. It then either hands the campaign to playContent
 * or moves on. playContent broadcasts a stop and then a start, and reposts the Runnable after the
 * campaign's duration. A "start_download" receiver queues image and video files through Fetch into
 * the screeno_player folder and relays progress. onStartCommand sets these up, and onDestroy tears
 * them down.
 */
package net.galrinia.screenoplayer.schedulev2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.analyticslogger.AnalyticsLoggerClass;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    private static final String TAG = "PlayerService";
    /**
     * Static, so onStartCommand can treat a non-null value as a chain that is already running.
     * After onDestroy sets it to null, posts from a pass still in flight are skipped.
     */
    private static Handler handler;

    private final PrefrenceHelper prefrenceHelper = new PrefrenceHelper();
    private HandlerThread handlerThread;
    private BroadcastReceiver receiver;

    /* Start Downloader Settings */
    private final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(App.getContext())
            .enableFileExistChecks(true)
            .enableAutoStart(true)
            .setDownloadConcurrentLimit(2)
            .enableHashCheck(true)
            .enableLogging(true)
            .enableRetryOnNetworkGain(true)
            .setNotificationManager(new DefaultFetchNotificationManager(App.getContext()) {
                @Override
                public Fetch getFetchInstanceForNamespace(@NotNull String namespace) {
                    return null;
                }
            }).build();
    /* End Downloader Settings */

    /* Start Code for Campaigns */
    int campaignIndex = 0;
    /**
     * Counts campaigns skipped in a row because no schedule window was open. It returns to 0 when
     * the index wraps, when the list has one entry, after a fallback play, and in onDestroy.
     */
    int not_matched = 0;
    /**
     * One intent is reused for every stop and start broadcast, so each send overwrites "content"
     * and "action" first. A copy is sent, because the receivers read it later on the main thread.
     */
    Intent playContentIntent = new Intent("play_content");

    /**
     * Each pass handles one campaign and then reposts itself. The delay is 10 s for empty data or
     * an error, none after a skipped campaign, and the campaign's duration inside playContent, so
     * the loop continues until the handler is removed.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Set Last Update Time
                long time = System.currentTimeMillis();
                prefrenceHelper.setTime(time);


                String response = prefrenceHelper.getResponse();
                // Only the literal "[]" counts as empty. Any other text must be an object with a
                // "campaigns" array; anything else throws and is retried in 10 s by the catch.
                if (response.equals("[]")) { // If Empty Response
                    handler.postDelayed(runnable, 1000 * 10);
                    return;
                }

                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("campaigns");

                /* Resolving the Index out of Bounds Exception */
                int length = jsonArray.length();
                if (length == 0) {
                    handler.postDelayed(runnable, 1000 * 10);
                    Log.i(TAG, "run: Got Zero Creatives waiting 10 sec");
                    return;
                }

                // With one entry, the counters are forced to 0 so that a closed campaign still
                // plays. Trace: index 0 becomes 1 and wraps to 0, not_matched becomes 1, which
                // equals the length of 1, so the entry plays through playContent(false, ...) and
                // is not logged.
                if (length == 1) {
                    campaignIndex = 0;
                    not_matched = 0;
                }

                // The playlist may have shrunk since the index was advanced
                if (campaignIndex >= length) {
                    campaignIndex = 0;
                    not_matched = 0;
                }

                JSONObject file = jsonArray.getJSONObject(campaignIndex);

                // An empty entry is passed over after 10 s; an index past the end wraps at the next
                // pass.
                if (file.length() == 0) {
                    campaignIndex = campaignIndex + 1;
                    handler.postDelayed(runnable, 1000 * 10);
                    Log.i(TAG, "run: No creatives found , waiting 10 sec");
                    return;
                }

                // The index advances before the schedule check, so the next pass takes the
                // following entry whatever happens below. For example, with 3 entries, index 2
                // becomes 3 and wraps to 0, and the miss count restarts.
                campaignIndex = campaignIndex + 1;
                if (campaignIndex > length - 1) {
                    campaignIndex = 0;
                    not_matched = 0;
                }

                boolean isSchedule = false, isOpen = false;

                // Each window is tested with checkTimeSchedule, and the first open one wins. A
                // window whose times or day fail to parse throws, and the whole pass is retried
                // after 10 s.
                if (file.has("schedule")) {
                    isSchedule = true;
                    JSONArray scheduleArray = file.getJSONArray("schedule");
                    JSONObject schedule;

                    if (scheduleArray.length() > 0) {
                        isOpen = false;
                        for (int i = 0; i < scheduleArray.length(); i++) {
                            schedule = scheduleArray.getJSONObject(i);
                            String start = schedule.getString("start");
                            String end = schedule.getString("end");
                            String scheduledDay = schedule.getString("value");
                            isOpen = checkTimeSchedule(start, end, scheduledDay);
                            if (isOpen) {
                                break;
                            }
                        }
                    } else {
                        isOpen = true;
                    }
                } else {
                    isOpen = true;
                }

                // A campaign without a "schedule" key, or with an empty schedule array, always
                // plays.
                if (isOpen) {
                    playContent(true, file);
                } else {
                    // On a miss, when the count reaches the list length, the last entry plays
                    // unlogged as a fallback. Otherwise the Runnable is posted with no delay to
                    // try the next campaign at once.
                    not_matched = not_matched + 1;

                    /* Checking If Every Campaign is not matching with the schedule */
                    if (not_matched == length) {
                        /* Getting Last File in Playlist */
                        JSONObject lastFile = jsonArray.getJSONObject(length - 1);
                        playContent(false, lastFile);
                        not_matched = 0;
                    } else {
                        handler.post(this);
                    }
                }

            } catch (Exception e) {
                // Missing JSON keys, bad dates or a non-numeric day all end here. If onDestroy has
                // already cleared the handler, the loop stops.
                e.printStackTrace();
                Log.i(TAG, "run: Got exception waiting 10 sec");
                if (handler != null) {
                    handler.postDelayed(runnable, 1000 * 10);
                }
            }

        }
    };

    /**
     * Reads original_name, file_type, duration in seconds and file_url, each of which is required.
     * A missing key throws to the Runnable's catch. The optional toSend object is passed only to
     * the analytics log.
     */
    private void playContent(boolean isSchedule, JSONObject file) throws InterruptedException, JSONException {
        String fileName = file.getString("original_name");
        String file_type = file.getString("file_type");
        int duration = file.getInt("duration");
        String file_url = file.getString("file_url");
        JSONObject toSendObject = new JSONObject();

        if (file.has("toSend")) {
            toSendObject = file.getJSONObject("toSend");
        }

        // An HTML campaign needs the network, so when offline nothing is broadcast. The Runnable
        // is posted at once and, since the index has already advanced, moves to the next campaign.
        if (!prefrenceHelper.getInternetStatus() && file_type.equals("html")) {
            handler.post(this.runnable);
            return;
        }

        playContentIntent.putExtra("campaign_type", file_type);

        // HTML plays from its URL. Other types play from the local copy, or send "downloading"
        // while that copy is missing.
        if (file_type.equals("html")) { // IF FILE TYPE IS HTML
            playContentIntent.putExtra("content", file_url);
        } else {
            String content = getFileName(fileName); // IF CAMPAIGN IS OTHER THAN HTML
            // USE THE LOCAL FILE PATH FOR FILES OTHER THAN HTML
            File localFile = new File(content);
            // The path must resolve inside the content folder. For example, an original_name of
            // "../x.mp4" resolves outside it, so the screen is sent "downloading" even if that
            // file exists.
            if (isInContentFolder(content) && localFile.exists()) {
                playContentIntent.putExtra("content", content);
            } else {
                playContentIntent.putExtra("content", "downloading");
            }
        }

        // Stop is sent before start so the receivers end the previous campaign first. The HDMI
        // state is read after each send and compared in sendContentLog.
        playContentIntent.putExtra("action", "stop_playing");
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(playContentIntent)); // STOP PLAYING PREVIOUS CONTENT
        boolean stateBeforePlaying = prefrenceHelper.getHDMIState(); // GET CURRENT HDMI STATE

        playContentIntent.putExtra("action", "start_playing"); // START PLAYING CONTENT
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(playContentIntent));
        boolean stateAfterPlaying = prefrenceHelper.getHDMIState(); // GET CURRENT HDMI STATE

        // isSchedule is false for the fallback play, so only campaigns that matched, or had no
        // schedule, are logged.
        if (isSchedule) { // If CAmpaign is Matched with the Current Schedule Time
            sendContentLog(stateAfterPlaying, stateBeforePlaying, fileName, toSendObject); // Log the played content
        }

        // Long arithmetic keeps large durations intact. For example, 3,000,000 s gives
        // 3,000,000,000 ms, which would overflow an int.
        if (handler != null) {
            handler.postDelayed(runnable, duration * 1000L);
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so callers must start this service rather than bind to it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");

        // Repeated starts reuse the existing thread, handler and playback chain.
        if (handler == null) {

            handlerThread = new HandlerThread("Player Service " + System.currentTimeMillis());
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());

            // The first pass runs as soon as the looper picks it up; later passes are scheduled by
            // the Runnable itself.
            handler.post(runnable);
        }


        // On "start_download", the stored playlist is read and its media queued for download.
        // Empty responses are ignored. A repeated start replaces the receiver it registered.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");

                try {

                    String response = prefrenceHelper.getResponse();

                    if (response.equals("[]")) { // If Empty Response
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("campaigns");

                    if (jsonArray.length() == 0) {
                        return;
                    }

                    startContentDownload(jsonArray);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        // LocalBroadcastManager delivers on the main thread, so startContentDownload runs there
        // rather than on the handler thread.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(receiver, new IntentFilter("start_download"));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(receiver);

        // Removes the pending pass, ends the thread and clears the static handler, so the next
        // start creates a fresh thread.
        handler.removeCallbacks(runnable);
        handler = null;
        handlerThread.quitSafely();
        handlerThread = null;

        // The counters reset so a later start begins at the first campaign with no carried-over
        // misses.
        campaignIndex = 0;
        not_matched = 0;
        super.onDestroy();
    }

    /**
     * The logger is built with 7 only when both HDMI reads were true, and with 9 otherwise; for
     * example, true then false gives 9.
     */
    private void sendContentLog(boolean stateAfterPlaying, boolean stateBeforePlaying, String fileName, JSONObject toSendObject) {
        if (stateAfterPlaying && stateBeforePlaying) {
            new AnalyticsLoggerClass(7, fileName, toSendObject);
        } else {
            new AnalyticsLoggerClass(9, fileName, toSendObject);
        }
    }

    /**
     * Joins the app's external files directory, the screeno_player folder and the given name
     * without checking the name. Callers check the result with isInContentFolder.
     */
    private String getFileName(String fileName) {
        return App.getContext().getExternalFilesDir(null) + File.separator
                + "screeno_player" + File.separator + fileName;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Appending the separator rejects a
     * sibling such as screeno_player_old and the folder itself. An IOException counts as outside.
     */
    private boolean isInContentFolder(String path) {
        try {
            String base = new File(App.getContext().getExternalFilesDir(null) + File.separator
                    + "screeno_player").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private long convertToSeconds(String string) throws ParseException {
        Date mDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).parse(string);
        TimeZone mCurrentTz = TimeZone.getDefault();
        long timeInMilliseconds = mDate.getTime() + mCurrentTz.getOffset(mDate.getTime());
        return timeInMilliseconds / 1000;
    }

    /**
     * The UTC start and end instants are converted to local time of day and moved onto today's
     * date. For example, on a UTC+2 device, "2020-01-01T09:00:00.000Z" to "...T17:00:00.000Z"
     * becomes today 11:00 to 19:00 local.
     */
    private boolean checkTimeSchedule(String strTimeStart, String strTimeEnd, String value) throws ParseException {
        boolean returnValue = false;
        DateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        destFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        Date now = calendar.getTime();

        Date timeStart = destFormat.parse(strTimeStart);
        calendar.setTime(Objects.requireNonNull(timeStart));
        calendar.set(year, month, day);
        Date dateTimeStart = calendar.getTime();

        Date timeEnd = destFormat.parse(strTimeEnd);
        calendar.setTime(Objects.requireNonNull(timeEnd));
        calendar.set(year, month, day);
        Date dateTimeEnd = calendar.getTime();

        // Both comparisons are strict, so the exact start or end instant does not count as open.
        boolean isBetweenTime = now.after(dateTimeStart) && now.before(dateTimeEnd);
        // Calendar.SUNDAY is 1, so a value of "0" matches Sunday and "6" matches Saturday; a
        // non-numeric value throws.
        boolean isScheduledDay = (dayOfWeek == (Integer.parseInt(value) + 1));

        if (isBetweenTime && isScheduledDay) {
            returnValue = true;
        }
        return returnValue;
    }

    private long getNowSeconds() {

        long time = System.currentTimeMillis();

        // Set Last Update Time
        prefrenceHelper.setTime(time);

        return time / 1000;
    }

    /* Start Code for Downloading */
    private void startContentDownload(JSONArray campaigns) {
        Log.d(TAG, "startContentDownload() called with: campaigns");
        try {

            // Get Fetch Instance
            Fetch fetch = Fetch.Impl.getInstance(fetchConfiguration);

            List<Request> requestList = new ArrayList<>();

            for (int i = 0; i < campaigns.length(); i++) {

                JSONObject object = campaigns.getJSONObject(i);
                if (object.length() == 0) {
                    continue;
                }

                String content = object.getString("file_url");
                String fileType = object.getString("file_type");
                String fileName = object.getString("original_name");

                // Download Images and Videos
                if (fileType.contains("image") || fileType.contains("video")) {
                    // Get File Name
                    String localFileName = getFileName(fileName);
                    if (!isInContentFolder(localFileName)) {
                        continue;
                    }
                    File localFile = new File(localFileName);

                    if (!localFile.exists()) {
                        // Whenever a target file is missing, every download in the group used
                        // below is removed before requests are built again, once for each missing
                        // file.
                        fetch.removeGroup(1337);
                    }

                    // Create New Request
                    Request request = new Request(content, localFileName);
                    request.setPriority(Priority.HIGH);
                    request.setTag(fileName);
                    request.setNetworkType(NetworkType.ALL);
                    request.setGroupId(1337);

                    if (!requestList.contains(request)) {
                        requestList.add(request);
                    }

                }

            }

            // Enqueue Download Request
            fetch.enqueue(requestList, null);

            // Only onProgress and onError act; the other events are ignored.
            fetch.addListener(new FetchListener() {

                @Override
                public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
                }

                @Override
                public void onAdded(@NotNull Download download) {
                }

                @Override
                public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
                }

                @Override
                public void onWaitingNetwork(@NotNull Download download) {
                }

                @Override
                public void onCompleted(@NotNull Download download) {
                }

                @Override
                public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                    int progress = download.getProgress();
                    long speed = download.getDownloadedBytesPerSecond();
                    Object obj = download.getTag();
                    // For example, at 42 percent and 204800 bytes/s for clip.mp4, this gives
                    // "Downloading 42 perc - 200 KB/s - clip.mp4".
                    String message = String.format("Downloading %s perc - %s KB/s - %s", progress, (speed / 1024), obj);

                    // Update View when downloading. This runs on the main thread, so it sends its
                    // own intent rather than the one the handler thread fills.
                    Intent progressIntent = new Intent("play_content");
                    progressIntent.putExtra("content", message);
                    progressIntent.putExtra("action", "show_progress");
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(progressIntent);
                }

                @Override
                public void onPaused(@NotNull Download download) {
                }

                @Override
                public void onResumed(@NotNull Download download) {
                }

                @Override
                public void onCancelled(@NotNull Download download) {
                }

                @Override
                public void onRemoved(@NotNull Download download) {
                }

                @Override
                public void onDeleted(@NotNull Download download) {
                }

                @Override
                public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {
                }

                @Override
                public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                    Log.d(TAG, "onError() called with: download = [" + download + "], error = [" + error + "], throwable = [" + throwable + "]");
                }
            });

        } catch (Exception e) {
            // A failure while reading the campaigns ends the call before anything is enqueued.
            e.printStackTrace();
        }
    }

}
