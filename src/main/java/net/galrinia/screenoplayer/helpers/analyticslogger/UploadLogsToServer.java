/*
 * Sends one analytics event in two ways from a background thread. The category, action and label
 * JSON strings are flattened into a single object and posted to the log API, and the API's
 * response drives the OnUploadComplete callback. Separately, and whatever the API outcome, the
 * app's temp.json file is put to S3 twice: first under a screen-based path, then, once that put
 * completes, under a content-based path. The three JSON strings are attached to each put as object
 * metadata.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.Utility;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
class UploadLogsToServer extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "UploadLogsToServer";
    /**
     * These hold JSON object strings, built either by AnalyticsLoggerClass or read back from a
     * stored AnalyticsLog.
     */
    private final String event_action;
    private final String event_category;
    private final String event_label;
    private final String date;
    private final String unix;
    private final String content;
    private final PrefrenceHelper mPrefrenceHelper = new PrefrenceHelper();
    private final OnUploadComplete onUploadComplete;

    UploadLogsToServer(String event_category, String event_action, String event_label, String date, String content, String unix, OnUploadComplete onUploadComplete) {
        this.event_category = event_category;
        this.event_action = event_action;
        this.event_label = event_label;
        this.date = date;
        this.content = content;
        this.unix = unix;
        this.onUploadComplete = onUploadComplete;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        //upload json to api server
        try {
            JSONObject mainobj = new JSONObject();
            // Keys are merged in the order category, action, label, so a key found in more than
            // one object ends with the value from the last one, with label winning.
            JSONObject[] logs = {new JSONObject(event_category), new JSONObject(event_action), new JSONObject(event_label)};
            for (JSONObject jObj : logs) {
                Iterator<String> iter = jObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    mainobj.put(key, jObj.get(key));
                }
            }
            // The merged object is wrapped as {"log": {...}}. The listener runs when the response
            // arrives, which may be after this method has moved on to the S3 work.
            AndroidNetworking.post("https://api.example/app/postPlayerLogs")
                    .setContentType("application/json")
                    .addJSONObjectBody(new JSONObject()
                            .put("log", mainobj))
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            onUploadComplete.apiSuccess();
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.d(TAG, "onError() called with: anError = [" + anError + "]");
                            onUploadComplete.error();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onUploadComplete.error();
        }

        // The event's data travels in this metadata, since this code never writes the event into
        // the uploaded file.
        ObjectMetadata objectMetaData = new ObjectMetadata();
        objectMetaData.addUserMetadata("EVENT_CATEGORY", event_category);
        objectMetaData.addUserMetadata("EVENT_ACTION", event_action);
        objectMetaData.addUserMetadata("EVENT_LABEL", event_label);

        // The key joins content and timestamp; for example, content "intro.mp4" and unix "1234"
        // give "intro.mp4___1234".
        String logName = content + "___" + unix;

        //prepare s3 put request
        String logPath;
        // Builds a path such as <bucket>/u1/<date>/screen/Lobby. This whole path is passed as the
        // request's bucket argument, and logName is passed as its key.
        logPath = Utility.getBucketName() + "/" + mPrefrenceHelper.getUserId() + "/" + date
                + "/" + "screen" + "/" + mPrefrenceHelper.getScreenName();

        File logToUpload = null;
        try {
            // An existing temp.json is uploaded as it is, and a missing one is created empty. If
            // creation throws an IOException, the File object is still handed to S3.
            logToUpload = new File(App.getContext().getExternalFilesDir(null) + File.separator + "temp.json");
            if (!logToUpload.exists()) {
                logToUpload.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        PutObjectRequest putObjectRequest = new PutObjectRequest(logPath, logName, logToUpload);
        putObjectRequest.setMetadata(objectMetaData);
        File finalLogToUpload = logToUpload;
        // The second put is chained here so that it starts only after the first reports
        // COMPLETED_EVENT_CODE; every other progress event is ignored.
        putObjectRequest.setGeneralProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                    // The second copy swaps roles: the screen name goes into the key and the
                    // content into the path, giving for example key Lobby___1234 under
                    // .../content/intro.mp4. Screen name and user id are re-read from preferences
                    // when the first put completes.
                    String logName = mPrefrenceHelper.getScreenName() + "___" + unix;
                    String logPath;
                    logPath = Utility.getBucketName() + "/" + mPrefrenceHelper.getUserId() + "/" + date
                            + "/" + "content" + "/" + content;
                    PutObjectRequest putObjectRequest = new PutObjectRequest(logPath, logName, finalLogToUpload);
                    putObjectRequest.setMetadata(objectMetaData);
                    putObjectRequest.setGeneralProgressListener(new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                                Log.i(TAG, "Logs Uploaded to s3 ");
                            }
                        }
                    });
                    App.getS3Client().putObject(putObjectRequest);
                }
            }
        });
        try {
            // Failures of the first put are only printed. They never call onUploadComplete, which
            // reflects the API post alone.
            App.getS3Client().putObject(putObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This returns once the first put call returns, and the API callback may still be pending.
        return null;
    }
}
