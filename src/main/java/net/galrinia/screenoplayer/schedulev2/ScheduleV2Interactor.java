/*
 * Runs the player side of a paired screen. loadCampaign posts the stored screen and user ids to
 * the server, saves the reply in preferences and broadcasts "start_download". startPlayer wires
 * three things that stopPlayer undoes: a local "play_content" receiver that turns action, content
 * and campaign_type extras into OnPlayer calls, the PlayerService, and an hourly campaign reload.
 * connectMQTT subscribes to a per-screen command topic and acts on each command through
 * preferences or the OnMQTTConnected callback. saveAndUploadScreenshot writes a JPEG, uploads it,
 * then publishes its URL over MQTT.
 */
package net.galrinia.screenoplayer.schedulev2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.FileOutputStream;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.helpers.CheckInternet;
import net.galrinia.screenoplayer.helpers.OnCheckComplete;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleV2Interactor implements ScheduleV2MvpInteractor {
    private static final String TAG = "ScheduleV2Interactor";
    private final PrefrenceHelper prefrenceHelper;
    private final Intent serviceIntent;
    private final String topic;
    private final Handler loadCampaignHandler;
    // Reloads the campaign and reschedules itself every hour
    private final Runnable loadCampaignRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "run: loadCampaign");
            loadCampaign();
            // 1000 * 60 * 60 = 3,600,000 ms. loadCampaign returns before its request finishes, so
            // the hour counts from when each request starts, not from when it ends.
            loadCampaignHandler.postDelayed(this, 1000 * 60 * 60);
        }
    };
    private BroadcastReceiver receiver;

    public ScheduleV2Interactor() {
        this.prefrenceHelper = new PrefrenceHelper();
        // The same Intent is kept for startService and stopService so that both calls target the
        // one PlayerService.
        this.serviceIntent = new Intent(App.getApp(), PlayerService.class);
        // The command topic is built once, when the interactor is constructed, so later changes to
        // the stored screen name or user id do not reach it; screen name "lobby" and user id "42"
        // give "cmd_lobby_42".
        this.topic = "cmd_" + prefrenceHelper.getScreenName() + "_" + prefrenceHelper.getUserId();
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // interactor must be built on a thread with a Looper, and the hourly reload runs on that
        // thread.
        loadCampaignHandler = new Handler();
    }

    @Override
    public void loadCampaign() {
        Log.d(TAG, "loadCampaign() called " + System.currentTimeMillis());
        String screenId = prefrenceHelper.getId();
        String user_id = prefrenceHelper.getUserId();
        // When the stored id is "NA", no request is sent and nothing is broadcast.
        if (screenId.equals("NA")) {
            return;
        }
        final JSONObject bodyJsonObject = new JSONObject();
        try {
            bodyJsonObject.put("screen_id", screenId);
            bodyJsonObject.put("user_id", user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "loadCampaign: " + bodyJsonObject.toString());
        // The request is only sent from connected(); when the check reports disconnected, this run
        // does nothing more and the next try is the next hourly run.
        new CheckInternet("loadCampaign", new OnCheckComplete() {
            @Override
            public void connected() {
                AndroidNetworking.post("https://api.signage-host.example/app/getCampaignForApp")
                        .addJSONObjectBody(bodyJsonObject)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The reply must be saved before the broadcast, because
                                // "start_download" carries no extras and its handler can only find
                                // the campaign in preferences.
                                prefrenceHelper.setResponse(response.toString());
                                Intent intent = new Intent("start_download");
                                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                            }

                            @Override
                            public void onError(ANError anError) {
                                // Failures are only logged; there is no retry before the next
                                // scheduled run.
                                Log.d(TAG, "onError() called with: anError = [" + anError + "]");
                            }
                        });
            }

            @Override
            public void disconnected() {
                Log.d(TAG, "disconnected() called");
            }
        });

    }

    @Override
    public void startPlayer(OnPlayer onPlayer) {
        Log.d(TAG, "startPlayer() called with: onPlayer = [" + onPlayer + "]");
        // Each call replaces the receiver field, and stopPlayer unregisters only the one stored
        // here.
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                String content = intent.getStringExtra("content");
                // Broadcasts without an "action" extra are ignored.
                if (action == null)
                    return;
                switch (action) {
                    case "start_playing":
                        String campaignType = intent.getStringExtra("campaign_type");
                        if (campaignType == null)
                            return;
                        // "html" is checked before the "downloading" test, so HTML content is
                        // handed on as it is. For any other type, the content "downloading" shows
                        // a message; otherwise png, jpg and jpeg go to the image player, mp4 goes
                        // to the video player, and any other type is ignored.
                        if (campaignType.equals("html")) {
                            onPlayer.playHtmlContent(content);
                        } else if (content.equals("downloading")) {
                            onPlayer.showContentDownloading("Downloading ...");
                        } else
                            switch (campaignType) {
                                case "image/png":
                                case "image/jpg":
                                case "image/jpeg":
                                    onPlayer.playImageContent(content);
                                    break;
                                case "video/mp4":
                                    onPlayer.playVideoContent(content);
                                    break;
                            }
                        break;
                    case "show_progress":
                        onPlayer.showContentDownloading(content);
                        break;
                    case "stop_playing":
                        onPlayer.stopShowingContent();
                        break;
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app process, here those
        // with the action "play_content".
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(receiver, new IntentFilter("play_content"));
        App.getApp().startService(serviceIntent);
        // post, not postDelayed, so the first campaign load runs on the handler right away; the
        // runnable then schedules the next ones each hour.
        loadCampaignHandler.post(loadCampaignRunnable);
    }

    @Override
    public void stopPlayer() {
        // Undoes startPlayer's three steps: the receiver, the service, and any pending hourly
        // reload.
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(receiver);
        App.getApp().stopService(serviceIntent);
        loadCampaignHandler.removeCallbacks(loadCampaignRunnable);
    }

    @Override
    public void connectMQTT(OnMQTTConnected onMQTTConnected) {
        try {
            App.getAwsIotMqttManager()
                    .connect(Utility.getaAwsCredentialsProvider(), new AWSIotMqttClientStatusCallback() {
                        @Override
                        public void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable) {
                            // Only Connected is acted on. Each time the client reports Connected,
                            // the subscription is made again, and every other status is ignored.
                            switch (status) {
                                case Connected:
                                    App.getAwsIotMqttManager().subscribeToTopic(topic, AWSIotMqttQos.QOS0, new AWSIotMqttNewMessageCallback() {
                                        @Override
                                        public void onMessageArrived(String topic, byte[] data) {
                                            // new String(byte[]) decodes with the platform default
                                            // charset, which is UTF-8 on Android.
                                            String msg = new String(data);
                                            Log.d(TAG, "onMessageArrived() called with: topic = [" + topic + "], data = [" + msg + "]");
                                            try {
                                                // The payload must look like
                                                // {"message":{"cmd":...}}. A missing field or
                                                // invalid JSON throws JSONException, which is logged
                                                // and drops the message; an unknown cmd is ignored.
                                                JSONObject jsonObject = new JSONObject(msg).getJSONObject("message");
                                                String cmd = jsonObject.getString("cmd");
                                                switch (cmd) {
                                                    case "unpair":
                                                        // Same effect as doUnpair: all stored preferences
                                                        // are cleared before the view is asked to refresh.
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
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectMQTT() {
        try {
            App.getAwsIotMqttManager().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveAndUploadScreenshot(Bitmap bitmap) {
        try {
            // The file goes in the app's external files directory, named after the current time in
            // milliseconds, so names do not repeat between calls.
            String path = App.getContext().getExternalFilesDir(null) + File.separator + "screen_shot_" + System.currentTimeMillis() + ".jpg";
            File file = new File(path);
            FileOutputStream fOut = new FileOutputStream(file);
            // Quality 10 on the 0 to 100 JPEG scale gives a small upload at the cost of image
            // detail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, fOut);
            fOut.flush();
            fOut.close();
            // One timestamp is used for both screenshot_name and screenshot_timestamp, so the two
            // fields always agree; it differs from the file-name time.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String userId = prefrenceHelper.getUserId();
            String screenName = prefrenceHelper.getScreenName();
            AndroidNetworking.upload("https://api.signage-host.example/app/uploadScreenShot")
                    .addMultipartFile("file_feild", file)
                    .addMultipartParameter("screenshot_name", "screenshot_" + userId + "_" + screenName + "_" + timestamp)
                    .addMultipartParameter("screen_name", screenName)
                    .addMultipartParameter("user_id", userId)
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
                            // The local file is deleted on success and on error alike, so it only
                            // lives for the duration of one upload.
                            file.delete();
                            try {
                                // The reply topic puts user id before screen name, the reverse of
                                // the command topic built in the constructor.
                                String topic = "cmd_screenshot_" + userId + "_" + screenName;
                                JSONObject jsonObject = new JSONObject()
                                        .put("screenshot", new JSONObject()
                                                .put("date", Utility.getTime())
                                                .put("screen_name", screenName)
                                                .put("screenshot_url", response.optString("url", ""))
                                        );
                                String payload = jsonObject.toString();
                                App.getAwsIotMqttManager().publishData(payload.getBytes(), topic, AWSIotMqttQos.QOS0);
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
    public void doUnpair(OnUnpairDone onUnpairDone) {
        // Preferences are cleared before the callback, so the refresh already sees an unpaired
        // state.
        prefrenceHelper.clearAll();
        onUnpairDone.doRefresh();
    }
}
