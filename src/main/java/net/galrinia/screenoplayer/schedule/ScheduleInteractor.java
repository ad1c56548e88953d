/*
 * Fetches this screen's playlists from the server and caches them in preferences, picks the
 * playlist whose time window holds the present moment, and plays its items in a blocking loop.
 * Preferences carry the state between these steps: checkScheduleAndPlayContent writes the current
 * playlist there, and startPlaying re-reads it on every turn and leaves the playlist it is playing
 * once that value changes. startPlayerLoop must be called before startPlaying, and stopPlayerLoop
 * ends any running loop after its current sleep. Media files are queued through a single Fetch
 * downloader into the app's screeno_player folder, and an item is shown only once its file is on
 * disk. The class also listens on an MQTT command topic for remote commands and uploads JPEG
 * screenshots, announcing the uploaded file on a second topic.
 */
package net.galrinia.screenoplayer.schedule;

import android.graphics.Bitmap;
import android.util.Log;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.helpers.CheckInternet;
import net.galrinia.screenoplayer.helpers.OnCheckComplete;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.Utility;
import net.galrinia.screenoplayer.helpers.analyticslogger.AnalyticsLoggerClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no playlist data itself; between calls it keeps only the loop switches, the schedule flag
 * and the lazily created downloader.
 */
class ScheduleInteractor implements ScheduleMvpInteractor {

    private static final String TAG = "ScheduleInteractor";
    /**
     * Static, so it is shared by every instance: checkPlayerRunning sets it, and stopPlayerLoop
     * clears it so the player can be loaded again.
     */
    private static boolean IS_PLAYER_RUNNING = false;
    /**
     * MQTT command topic for this screen; for screen name "lobby" and user id "42" it is
     * "cmd_lobby_42".
     */
    private final String topic;
    private final FetchConfiguration fetchConfiguration;
    private final PrefrenceHelper prefrenceHelper = new PrefrenceHelper();
    /**
     * Both loops in startPlaying test this flag, so startPlaying returns at once unless
     * startPlayerLoop has already set it.
     */
    private boolean shouldPlay = false;
    /**
     * Counts stopPlayerLoop calls, so a loop still asleep when the player is stopped and started
     * again ends instead of playing beside the new one.
     */
    private volatile int playerLoopGeneration = 0;
    /**
     * True while no playlist has been chosen as current in the present schedule pass, and false
     * once one has.
     */
    private boolean IS_PLAYLIST_VALID_SCHEDULE = true;
    private Fetch fetch;
    /**
     * Makes sure the progress listener is registered only once, although startContentDownload
     * builds a new one on every call.
     */
    private boolean isFetchListenerAdded = false;


    ScheduleInteractor() {

        topic = "cmd_" + prefrenceHelper.getScreenName() + "_" + prefrenceHelper.getUserId();

        //Fetch Instance
        fetchConfiguration = new FetchConfiguration.Builder(App.getContext())
                .enableFileExistChecks(true)
                .enableAutoStart(true)
                .setDownloadConcurrentLimit(2)
                .enableHashCheck(true)
                .enableLogging(true)
                .enableRetryOnNetworkGain(true)
                .setNotificationManager(new DefaultFetchNotificationManager(App.getContext()) {
                    @Override
                    public Fetch getFetchInstanceForNamespace(String namespace) {
                        return null;
                    }
                })
                .build();

    }


    /**
     * Whatever path the request takes (offline, disconnected, error or success), it ends in
     * loadSchedulePlaylists, so the caller always goes on to the schedule check.
     */
    @Override
    public void loadPlaylistForScreen(boolean isInternetAvailable, final OnPlaylistLoadFinished onPlaylistLoadFinished) {
        // When the caller already knows the device is offline, the request is skipped and the
        // cached playlists are used.
        if (!isInternetAvailable) {
            onPlaylistLoadFinished.loadSchedulePlaylists();
            return;
        }

        Log.i(TAG, "loadPlaylistForScreen: Fetching Playlist");
        // Connectivity is checked again here, because the isInternetAvailable flag may be out of
        // date.
        new CheckInternet("loadPlaylistForScreen", new OnCheckComplete() {
            @Override
            public void connected() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("screen_name", prefrenceHelper.getScreenName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AndroidNetworking.post("https://api.example/dev/app/getPlayListForScreen")
                        .addJSONObjectBody(jsonObject)
                        .build()
                        .getAsJSONArray(new JSONArrayRequestListener() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // Only a successful response replaces the cache; on an error, the
                                // previously stored playlists stay in use.
                                prefrenceHelper.setPlaylistsJson(response.toString());
                                onPlaylistLoadFinished.loadSchedulePlaylists();
                            }

                            @Override
                            public void onError(ANError anError) {
                                Log.i(TAG, "onError: " + anError.getErrorBody());
                                onPlaylistLoadFinished.loadSchedulePlaylists();
                            }
                        });
            }

            @Override
            public void disconnected() {
                onPlaylistLoadFinished.loadSchedulePlaylists();
            }
        });


    }

    /**
     * Each schedule entry's start and end are turned into seconds relative to now, and the entry
     * whose window holds now is written to preferences as the current playlist. If the cached JSON
     * can't be parsed, preferences are left as they were.
     */
    @Override
    public void checkScheduleAndPlayContent() {

        try {
            JSONArray playListsJson = new JSONArray(prefrenceHelper.getPlaylistJson());
            // An empty playlist list clears the current selection and turns off the loading state.
            if (playListsJson.length() == 0) {
                prefrenceHelper.setShowNoNewPlaylist();
                prefrenceHelper.setCurrentPlaylistName("");
                prefrenceHelper.setCurrentPlaylist("");
                prefrenceHelper.setIsPlaylistNotRunning(true);
                prefrenceHelper.setShowingLoading(false);
                IS_PLAYLIST_VALID_SCHEDULE = true;
                return;
            }

            JSONArray jsonArray = new JSONArray();

            // Each pass looks for the current playlist afresh.
            IS_PLAYLIST_VALID_SCHEDULE = true;
            for (int i = 0; i < playListsJson.length(); i++) {
                try {

                    JSONObject playListObject = playListsJson.getJSONObject(i);
                    String name = playListObject.getString("playlist_name");
                    long startDate = convertToSeconds(playListObject.getString("to_be_played_from"));
                    long endDate = convertToSeconds(playListObject.getString("to_be_played_to"));

                    long now = getNowSeconds();


                    // After subtracting now, a negative start means the window has begun and a
                    // positive end means it is still open. For example, a window from 10:00 to
                    // 12:00 checked at 11:00 gives start -3600 and end 3600, so that entry becomes
                    // current.
                    startDate = startDate - now;
                    endDate = endDate - now;

                    //Store new
                    JSONObject jObject = new JSONObject();
                    jObject.put("playlist_name", name);
                    jObject.put("start_date", startDate);
                    jObject.put("end_date", endDate);
                    jsonArray.put(jObject);


                    if (prefrenceHelper.isShowingLoading()) {
                        for (int j = 0; j < jsonArray.length(); j++) {
                            if (Integer.parseInt(jsonArray.getJSONObject(i).getString("start_date")) > 0 && Integer.parseInt(jsonArray.getJSONObject(i).getString("end_date")) > 0) {
                                prefrenceHelper.setShowingLoading(true);
                                prefrenceHelper.setShowNoNewPlaylist();
                            }
                        }
                    }


                    // No entry has been chosen yet in this pass, so the current entry either
                    // becomes current or, if its window does not hold now, clears the selection.
                    if (IS_PLAYLIST_VALID_SCHEDULE) {
                        if (startDate < 0 && endDate > 0) {
                            prefrenceHelper.setCurrentPlaylistName(name);
                            prefrenceHelper.setCurrentPlaylist(playListObject.toString());
                            prefrenceHelper.setIsPlaylistNotRunning(false);
                            prefrenceHelper.setShowingLoading(false);
                            IS_PLAYLIST_VALID_SCHEDULE = false;

                        } else if (startDate < 0 || endDate < 0 || startDate > 0 || endDate > 0) {
                            prefrenceHelper.setCurrentPlaylistName("");
                            prefrenceHelper.setCurrentPlaylist("");
                            prefrenceHelper.setIsPlaylistNotRunning(true);
                            prefrenceHelper.setShowingLoading(false);
                            IS_PLAYLIST_VALID_SCHEDULE = true;
                        }
                    } else {
                        // A current playlist was already found in this pass, so an entry whose
                        // window does not hold now leaves it current.
                        if (startDate < 0 && endDate > 0) {
                            prefrenceHelper.setCurrentPlaylistName(name);
                            prefrenceHelper.setCurrentPlaylist(playListObject.toString());
                            prefrenceHelper.setIsPlaylistNotRunning(false);
                            prefrenceHelper.setShowingLoading(false);
                            IS_PLAYLIST_VALID_SCHEDULE = false;
                        }
                    }


                    // Falling exactly on a start second puts the player in the loading state with
                    // this name and no playlist body. It overrides any earlier choice in this pass
                    // and lets later entries be chosen.
                    if (startDate == 0) {
                        prefrenceHelper.setCurrentPlaylistName(name);
                        prefrenceHelper.setCurrentPlaylist("");
                        prefrenceHelper.setIsPlaylistNotRunning(true);
                        prefrenceHelper.setShowingLoading(true);
                        IS_PLAYLIST_VALID_SCHEDULE = true;
                    }

                    // Falling exactly on an end second clears the selection and shows loading,
                    // even if an entry was chosen earlier in this pass.
                    if (endDate == 0) {
                        prefrenceHelper.setCurrentPlaylistName("");
                        prefrenceHelper.setCurrentPlaylist("");
                        prefrenceHelper.setIsPlaylistNotRunning(true);
                        prefrenceHelper.setShowingLoading(true);
                        IS_PLAYLIST_VALID_SCHEDULE = true;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocks the calling thread: it sleeps 10 s while nothing is scheduled and each item's
     * duration while playing. It runs until stopPlayerLoop is called, or returns early if the
     * current playlist has no items.
     */
    @Override
    public void startPlaying(final OnPlaying playing) {
        Log.i(TAG, "startPlaying: Should Play " + shouldPlay);
        // This generation is taken once per call, and both loops compare it with the field to
        // notice a stopPlayerLoop.
        final int generation = playerLoopGeneration;
        while (shouldPlay && generation == playerLoopGeneration) {
            Log.i(TAG, "startPlaying: Infinite Loop");
            String currentPlaylist = prefrenceHelper.getCurrentPlaylist();
            // Nothing is selected ("NA" or empty), so the loop polls preferences every 10 s until
            // a schedule check writes a playlist.
            if (currentPlaylist.equals("NA") || currentPlaylist.equals("")) {
                playing.showNoNewPlaylists();

                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }


            try {
                JSONObject playlistJsonObject = new JSONObject(currentPlaylist);
                JSONArray playlistDataArray = playlistJsonObject.getJSONArray("playlist_data");
                if (playlistDataArray.length() == 0) {
                    return;
                }


                // Downloads are queued before playback starts, and an item whose file is not yet
                // on disk shows the waiting view in its turn.
                startContentDownload(playlistJsonObject, playing);

                int position = 0;
                // The end of the playlist's window, in the same seconds as convertToSeconds; the
                // inner loop stops once the time taken after an item reaches it.
                long time = getNowSeconds();
                String toBePlayedTo = playlistJsonObject.getString("to_be_played_to");
                long toBePlayedToTimeInSeconds = convertToSeconds(toBePlayedTo);
                boolean hasOtherThanHtml = false;
                // Records whether any item is not HTML, so the offline rule below can tell a
                // playlist of HTML items alone.
                for (int i = 0; i < playlistDataArray.length(); i++) {
                    if (!playlistDataArray.getJSONObject(i).getString("type").contains("html")) {
                        hasOtherThanHtml = true;
                    }
                }


                while (shouldPlay && generation == playerLoopGeneration) {

                    if (time >= toBePlayedToTimeInSeconds) {
                        break;
                    }

                    Log.i(TAG, "startPlaying: Content Loop");

                    // A schedule check has written a different playlist, so this one stops and the
                    // outer loop picks up the new one.
                    if (!currentPlaylist.equals(prefrenceHelper.getCurrentPlaylist())) {
                        break;
                    }

                    if (playlistDataArray.length() == 0) {
                        break;
                    }


                    // The modulo cycles through the items, so with 3 items the positions 0, 1, 2,
                    // 3, 4 play items 0, 1, 2, 0, 1.
                    JSONObject playListObject = playlistDataArray.getJSONObject(position % playlistDataArray.length());
                    position++;

                    // The fraction is dropped before scaling, so "12.7" gives 12 s, that is 12000
                    // ms.
                    long duration = ((long) Float.parseFloat(playListObject.getString("duration"))) * 1000;
                    String type = playListObject.getString("type");
                    String content_name = playListObject.getString("content");
                    String filePath = playListObject.getString("file_url");
                    String originalName = playListObject.getString("original_name");

                    Log.i(TAG, "startPlaying: Type " + type);
                    if (type.contains("image")) {
                        // A content name that resolves outside the screeno_player folder, for
                        // example through "..", is handled like a file not yet downloaded.
                        if (isInContentFolder(getFileName(content_name)) && new File(getFileName(content_name)).exists()) {
                            playing.playImage(getFileName(content_name));
                        } else {
                            playing.showWithTillDownloadComplete();
                        }
                    } else if (type.contains("video")) {
                        if (isInContentFolder(getFileName(content_name)) && new File(getFileName(content_name)).exists()) {
                            playing.playVideo(getFileName(content_name));
                        } else {
                            playing.showWithTillDownloadComplete();
                        }
                    } else if (type.contains("html")) {

                        // Offline, HTML items are skipped when items of another kind exist, which
                        // sleep in their turn; a playlist of HTML items alone is still shown.
                        if (hasOtherThanHtml && !prefrenceHelper.getInternetStatus()) {
                            continue;
                        }
                        playing.showHtmlContent(filePath);
                    } else {
                        playing.showContentNotSupported();
                    }


                    // The HDMI state is read both before and after the item's display time, and
                    // both readings decide the analytics code logged below.
                    boolean isHdmiConnectedBefore = prefrenceHelper.getHDMIState();
                    try {
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    playing.stopShowingContent(type);
                    time = getNowSeconds();


                    boolean isHdmiConnectedAfter = prefrenceHelper.getHDMIState();

                    // Items whose file_url is "vast" are played but not logged.
                    if (!filePath.equals("vast")) {
                        sendContentLog(isHdmiConnectedBefore, isHdmiConnectedAfter, originalName);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Logs code 7 when HDMI was reported connected both before and after the item, and code 9
     * otherwise.
     */
    private void sendContentLog(boolean isHdmiConnectedBefore, boolean isHdmiConnectedAfter, String originalName) {
        if (isHdmiConnectedBefore && isHdmiConnectedAfter) {
            new AnalyticsLoggerClass(7, originalName);
        } else {
            new AnalyticsLoggerClass(9, originalName);
        }
    }

    /**
     * loadPlayer is called only on the first check after start-up or after stopPlayerLoop, because
     * the static flag blocks repeats.
     */
    @Override
    public void checkPlayerRunning(OnCheckPlayerRunning onCheckPlayerRunning) {
        Log.d(TAG, "checkPlayerRunning() called with: onCheckPlayerRunning = [" + onCheckPlayerRunning + "] " + IS_PLAYER_RUNNING);
        if (!IS_PLAYER_RUNNING) {
            onCheckPlayerRunning.loadPlayer();
            IS_PLAYER_RUNNING = true;
        }
    }

    /**
     * All stored preferences are wiped before the refresh, so the screen comes back with no
     * pairing data.
     */
    @Override
    public void doUnPair(OnUnpair onUnpair) {
        prefrenceHelper.clearAll();
        onUnpair.doRefresh();
    }

    @Override
    public void disconnectMQTT() {
        try {
            App.getAwsIotMqttManager().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The topic is subscribed on each Connected status, so a reconnect subscribes it again.
     * Messages must look like {"message":{"cmd":...}}: unknown commands are ignored, and malformed
     * JSON is only logged.
     */
    @Override
    public void connectMQTT(final OnMQTTConnected onMQTTConnected) {
        try {


            App.getAwsIotMqttManager().connect(Utility.getaAwsCredentialsProvider(), new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status, Throwable throwable) {

                    switch (status) {
                        case Connected:
                            App.getAwsIotMqttManager().subscribeToTopic(topic, AWSIotMqttQos.QOS0, new AWSIotMqttNewMessageCallback() {
                                @Override
                                public void onMessageArrived(String topic, byte[] data) {

                                    String message = new String(data);
                                    try {
                                        JSONObject messageObject = new JSONObject(message);
                                        JSONObject jsonObject = messageObject.getJSONObject("message");
                                        String cmd = jsonObject.getString("cmd");

                                        switch (cmd) {
                                            case "unpair":
                                                // An unpair command clears preferences just as
                                                // doUnPair does, then asks the screen to refresh.
                                                prefrenceHelper.clearAll();
                                                onMQTTConnected.doRefresh();
                                                break;
                                            case "start_live_logs":
                                                prefrenceHelper.setLiveLogs(true);
                                                break;
                                            case "stop_live_logs":
                                                prefrenceHelper.setLiveLogs(false);
                                                break;
                                            case "refresh":
                                                onMQTTConnected.doRefresh();
                                                break;
                                            case "screen_shot":
                                                onMQTTConnected.takeScreenShot();
                                                break;
                                            case "check_status":
                                                Utility.checkStatus();
                                                break;
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                }
                            });


                            break;
                        case Connecting:
                            break;
                        case ConnectionLost:
                            break;
                        case Reconnecting:
                            break;
                    }


                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The bitmap is written as a JPEG at quality 10 to a file named with the current milliseconds,
     * then uploaded with the screen name and user id. The local file is deleted whether the upload
     * succeeds or fails.
     */
    @Override
    public void saveAndUploadScreenshot(Bitmap screenshot) {

        try {
            String filePath = App.getContext().getExternalFilesDir(null) + File.separator + "screen_shot_" + System.currentTimeMillis() + ".jpg";
            File file = new File(filePath);
            FileOutputStream stream = new FileOutputStream(file);

            screenshot.compress(Bitmap.CompressFormat.JPEG, 10, stream);
            stream.flush();
            stream.close();

            String timestamp = String.valueOf(System.currentTimeMillis());
            String user_id = prefrenceHelper.getUserId();
            String screen_name = prefrenceHelper.getScreenName();

            AndroidNetworking.upload("https://upload.example/app/uploadScreenShot")
                    .addMultipartFile("file_feild", file)
                    .addMultipartParameter("screenshot_name", "screenshot" + "_" + user_id + "_" + screen_name + "_" + timestamp)
                    .addMultipartParameter("screen_name", screen_name)
                    .addMultipartParameter("user_id", user_id)
                    .addMultipartParameter("screenshot_timestamp", timestamp)
                    .build()
                    .setUploadProgressListener(new UploadProgressListener() {
                        @Override
                        public void onProgress(long bytesUploaded, long totalBytes) {

                        }
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "onResponse() called with: response = [" + response.toString() + "]");
                            file.delete();


                            try {

                                // The announcement goes to a topic separate from the command
                                // topic, for example "cmd_screenshot_42_lobby" for user "42" and
                                // screen "lobby".
                                String topic = "cmd_screenshot" + "_" + user_id + "_" + screen_name;
                                // If the response has no "url", the message carries an empty
                                // screenshot_url.
                                String messageObj = new JSONObject().put("screenshot", new JSONObject().put("date", Utility.getTime()).put("screen_name", screen_name).put("screenshot_url", response.optString("url", ""))).toString();
                                App.getAwsIotMqttManager().publishData(messageObj.getBytes(), topic, AWSIotMqttQos.QOS0);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.d(TAG, "onError() called with: anError = [" + anError + "]");
                            file.delete();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void startPlayerLoop() {
        // Only sets the flag; startPlaying must be called separately, and it runs on the calling
        // thread.
        shouldPlay = true;
        Log.d(TAG, "startPlayerLoop() called");
    }

    @Override
    public void stopPlayerLoop() {
        // Raising the generation ends a loop still asleep even if startPlayerLoop sets shouldPlay
        // again before it wakes. The player flag and schedule flag are reset for the next start.
        shouldPlay = false;
        playerLoopGeneration++;
        IS_PLAYER_RUNNING = false;
        IS_PLAYLIST_VALID_SCHEDULE = true;
        Log.d(TAG, "stopPlayerLoop() called");
    }

    /**
     * Queues a download for each image or video item in the playlist into the content folder. HTML
     * items are not downloaded, since they are shown from their URL.
     */
    private void startContentDownload(JSONObject playlistJsonObject, final OnPlaying onPlaying) {
        Log.d(TAG, "startContentDownload() called with: playlistJsonObject");

        try {

            // Uses the constructor's config: at most two downloads at once, hash and file-exist
            // checks, and retry when the network returns. One downloader and one listener serve
            // every pass of this player.
            if (fetch == null) {
                fetch = Fetch.Impl.getInstance(fetchConfiguration);
            }

            JSONArray playlist_data = playlistJsonObject.getJSONArray("playlist_data");
            List<Request> requests = new ArrayList<>();

            for (int i = 0; i < playlist_data.length(); i++) {
                JSONObject object = playlist_data.getJSONObject(i);
                String url = object.getString("file_url");
                String type = object.getString("type");
                String content_name = object.getString("content");

                if (type.contains("image") || type.contains("video")) {
                    String filepath = getFileName(content_name);

                    // Items whose path resolves outside the content folder are not downloaded.
                    if (!isInContentFolder(filepath)) {
                        continue;
                    }

                    // When an item's file is missing, every download already in the shared group
                    // is removed before the requests are enqueued.
                    if (!new File(filepath).exists()) {
                        fetch.removeGroup(1337);
                    }

                    Request request = new Request(url, filepath);
                    request.setPriority(Priority.HIGH);
                    request.setTag(content_name);
                    request.setNetworkType(NetworkType.ALL);
                    request.setGroupId(1337);

                    if (!requests.contains(request)) {
                        requests.add(request);
                    }
                }
            }


            // All requests for the playlist are enqueued in one batch, each tagged with its
            // content name.
            fetch.enqueue(requests, null);

            // Only onProgress and onError do anything; the other callbacks are left empty.
            FetchListener fetchListener = new FetchListener() {
                @Override
                public void onWaitingNetwork(@NotNull Download download) {

                }

                @Override
                public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {

                }

                @Override
                public void onResumed(@NotNull Download download) {

                }

                @Override
                public void onRemoved(@NotNull Download download) {

                }

                @Override
                public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {

                }

                @Override
                public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                    // Shows the percentage, the bytes per second and the content name taken from
                    // the request tag.
                    onPlaying.showInfoSnack(String.format("Downloading %s perc - %s b/s - %s", download.getProgress(), download.getDownloadedBytesPerSecond(), download.getTag()));
                }

                @Override
                public void onPaused(@NotNull Download download) {

                }

                @Override
                public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                    Log.d(TAG, "onError() called with: download = [" + download + "], error = [" + error + "], throwable = [" + throwable + "]");
                }

                @Override
                public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {

                }

                @Override
                public void onDeleted(@NotNull Download download) {

                }

                @Override
                public void onCompleted(@NotNull Download download) {

                }

                @Override
                public void onCancelled(@NotNull Download download) {

                }

                @Override
                public void onAdded(@NotNull Download download) {

                }
            };


            // The first listener registered stays bound to the OnPlaying passed on that first
            // call.
            if (!isFetchListenerAdded) {
                fetch.addListener(fetchListener);
                isFetchListenerAdded = true;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Maps a content name into the content folder; "a.mp4" becomes <external files
     * dir>/screeno_player/a.mp4.
     */
    private String getFileName(String contentName) {
        return App.getContext().getExternalFilesDir(null) + File.separator + "screeno_player" + File.separator + contentName;
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The trailing separator keeps
     * a sibling such as "screeno_player2", and the folder itself, from matching. An IOException
     * counts as outside.
     */
    private boolean isInContentFolder(String filePath) {
        try {
            String base = new File(App.getContext().getExternalFilesDir(null) + File.separator + "screeno_player").getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Returns seconds, shifted by the default time zone offset
    private long convertToSeconds(String date) throws ParseException {
        // The 'Z' is quoted as literal text, so the time is read in the default zone rather than
        // UTC. The input must include milliseconds, or parse throws.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        Date d = sdf.parse(date);
        long time = d.getTime();
        TimeZone tz = TimeZone.getDefault();
        // With an offset of +2 h, the result is 7200 s above the parsed instant.
        int offset = tz.getOffset(d.getTime());
        long localTime = time + offset;
        return localTime / 1000;
    }

    // Stores the current time in milliseconds and returns it in seconds
    private long getNowSeconds() {
        // Every call stores the time in preferences, so each schedule entry and each played item
        // updates it.
        long time = System.currentTimeMillis();
        // Milliseconds are stored in preferences, but seconds are returned to match
        // convertToSeconds.
        prefrenceHelper.setTime(time);
        return time / 1000;
    }


}
