/*
 * Static helpers that format the date and time in the default time zone and read the S3 bucket
 * name and credentials from string resources. Others send an MQTT status reply through App's
 * shared manager and show a two-step dialog that stores display settings and restarts at
 * MainActivity.
 */
package net.galrinia.screenoplayer.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.main.MainActivity;

import org.json.JSONObject;

public class Utility {
    private static final String TAG = "Utility";

    /**
     * Local time of day with the date, e.g. "2026-12-17 16:05:09".
     */
    public static String getTime() {
        // A new SimpleDateFormat per call, since one instance is not safe to share across threads;
        // Locale.ENGLISH keeps ASCII digits whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /**
     * Local date, e.g. "2026-12-17"; it is used as a path segment of the S3 log keys.
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    public static String getBucketName() {
        return App.getContext().getString(R.string.aws_bucket_name);
    }

    public static AWSCredentialsProvider getaAwsCredentialsProvider() {
        // Builds a fresh provider on every call from the fixed resource keys; App.getS3Client
        // calls it once per client it builds.
        return new StaticCredentialsProvider(new BasicAWSCredentials(
                App.getContext().getString(R.string.aws_access_key_id),
                App.getContext().getString(R.string.aws_secret_access_key)));
    }

    /**
     * Answers a check_status command with {"status":"Online"}.
     */
    public static void checkStatus() {
        PrefrenceHelper prefrenceHelper = new PrefrenceHelper();
        // Any exception from building the JSON or publishing is printed and swallowed, so the
        // caller never learns that the reply failed.
        try {
            // User id comes before the screen name here, unlike the subscribed command topic.
            String topic = "cmd_" + "check_status_" + prefrenceHelper.getUserId() + "_" + prefrenceHelper.getScreenName();
            // For user "u1" and screen "lobby" the topic is "cmd_check_status_u1_lobby"; the
            // payload is this JSON text as bytes.
            String message = new JSONObject().put("status", "Online").toString();
            Log.i(TAG, "checkStatus: " + topic);
            // QOS0 sends at most once, with no acknowledgement or retry.
            App.getAwsIotMqttManager().publishData(message.getBytes(), topic, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the orientation, then the player type, stores both and restarts at MainActivity so
     * they take effect.
     */
    public static void showConfigurationDialog(Activity activity) {
        PrefrenceHelper prefrenceHelper = new PrefrenceHelper();
        String[] orientations = activity.getResources().getStringArray(R.array.orientations);
        String[] playerTypes = activity.getResources().getStringArray(R.array.player_types);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.orientation)
                .setItems(orientations, (orientationDialog, orientation) -> {
                    prefrenceHelper.setOrientation(orientations[orientation]);
                    // The second dialog opens only after an orientation is picked; dismissing it
                    // keeps the new orientation but leaves the player type unchanged and skips the
                    // restart.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.player_type)
                            .setItems(playerTypes, (playerTypeDialog, playerType) -> {
                                prefrenceHelper.setVideoType(playerTypes[playerType]);
                                // NEW_TASK with CLEAR_TASK drops every activity in the task, so
                                // MainActivity starts as the only one.
                                activity.startActivity(new Intent(activity, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                activity.finish();
                            })
                            .show();
                })
                .show();
    }
}
