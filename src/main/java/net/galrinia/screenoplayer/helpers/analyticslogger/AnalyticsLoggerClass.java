/*
 * Builds one analytics event from the caller's event id and content, plus screen, user and
 * playlist values read from preferences, then routes it by connectivity. With no connection, the
 * event is packed into an AnalyticsLog row and queued for local insertion, where a later upload
 * pass can find it. With a connection, it may first publish a short live message over MQTT, then
 * posts the same JSON structure straight to the server through UploadLogsToServer. Both paths
 * build a label, action and category object whose string forms travel together. The constructors
 * do all the work, so creating an instance is what logs the event.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.helpers.CheckInternet;
import net.galrinia.screenoplayer.helpers.OnCheckComplete;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsLoggerClass {
    private static final String TAG = "AnalyticsLoggerClass";
    private final PrefrenceHelper mPrefrenceHelper = new PrefrenceHelper();
    /**
     * These snapshot values are filled by prepareLogs before the connectivity check starts, so
     * either callback reads the values captured when the event was created.
     */
    private String date;
    private String time;
    private int event_id;
    private String content;
    private String playlist_name;
    private String screen_id;
    private String user_id;
    private String unix;
    private String screen_name;

    /**
     * Logs an event with no extra label fields, which is the same as passing a null toSend.
     */
    public AnalyticsLoggerClass(int event_id, String content) {
        Log.d(TAG, "AnalyticsLoggerClass() called with: event_id = [" + event_id + "], content = [" + content + "]");
        prepareLogs(event_id, content, null);
    }

    /**
     * Logs an event whose toSend entries are copied into the label object; they replace base label
     * keys of the same name, such as time or content.
     */
    public AnalyticsLoggerClass(int event_id, String content, JSONObject toSend) {
        Log.d(TAG, "AnalyticsLoggerClass() called with: event_id = [" + event_id + "], content_name = [" + content + "], toSend = [" + toSend + "]");
        prepareLogs(event_id, content, toSend);
    }

    /**
     * Returns the wlan0 interface's hardware address as colon-separated lowercase hex without zero
     * padding; for example, bytes 0A 05 FF give "a:5:ff". It returns "" when wlan0 exists but
     * reports no address, and "NA" when no interface is named wlan0 or enumeration throws.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    macAddress.append(Integer.toHexString(b & 0xFF) + ":");
                }

                // Drops the trailing colon left by the loop; the length check covers an empty byte
                // array, which yields "".
                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "NA";
    }

    private void prepareLogs(int event_id, String content, JSONObject toSend) {
        time = Utility.getTime();
        unix = String.valueOf(System.currentTimeMillis());
        date = Utility.getDate();
        screen_name = mPrefrenceHelper.getScreenName();
        playlist_name = mPrefrenceHelper.getCurrentPlaylistName();
        screen_id = mPrefrenceHelper.getScreenId();
        user_id = mPrefrenceHelper.getUserId();
        String finalContent = content;
        // Event id 9 gets a prefix, so content "intro.mp4" becomes "Logging_Stopped_intro.mp4".
        // This prefixed text is what every payload, the stored row and the upload keys use.
        if (event_id == 9) {
            finalContent = "Logging_Stopped_" + content;
        }

        // This is an effectively-final copy so the anonymous callbacks below can capture it.
        String finalContent1 = finalContent;
        // The outcome callback decides the event's path: disconnected stores it locally, and
        // connected publishes and sends it now.
        new CheckInternet(TAG, new OnCheckComplete() {
            @Override
            public void disconnected() {
                JSONObject category = new JSONObject();
                JSONObject action = new JSONObject();
                JSONObject label = new JSONObject();
                try {
                    label = new JSONObject().put("time", time)
                            .put("content", finalContent1)
                            .put("playlist_name", playlist_name)
                            .put("screen_id", screen_id);

                    // Merges extra fields into the label. Android's JSONObject.names() returns
                    // null for an empty object, so an empty toSend throws here and is swallowed,
                    // leaving the base label. A key that fails likewise stops the copy of every
                    // key after it.
                    if (toSend != null) {
                        try {
                            JSONArray names = toSend.names();
                            for (int i = 0; i < names.length(); i++) {
                                String key = names.getString(i);
                                label.put(key, toSend.getString(key));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // connected false marks the event as recorded offline, and public_ip is sent
                    // empty on both paths.
                    action = new JSONObject().put("event_id", event_id)
                            .put("connected", false)
                            .put("public_ip", "")
                            .put("v", 32);

                    category = new JSONObject().put("user_id", user_id)
                            .put("screen_name", screen_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AnalyticsLog analyticsLog = new AnalyticsLog();
                analyticsLog.setCategory(category.toString());
                analyticsLog.setLabel(label.toString());
                analyticsLog.setAction(action.toString());
                analyticsLog.setDate(date);
                analyticsLog.setContent(finalContent1);
                analyticsLog.setUnix(unix);

                // Inserts run on the serial executor, so offline events reach the database one at
                // a time in the order they were submitted.
                new InsertAnalyticsLogs(analyticsLog).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            @Override
            public void connected() {
                //send live log
                if (mPrefrenceHelper.getLiveLogs()) {
                    // The MQTT message is sent before, and independently of, the server upload; a
                    // publish failure is only printed and does not stop the upload.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("msg", new JSONArray()
                                .put(time)
                                .put(screen_name)
                                .put(event_id)
                                .put(finalContent1)
                                .put(playlist_name));

                        // The topic joins user and screen name; for example, user 42 and screen
                        // Lobby give cmd_sendlog_42_Lobby.
                        String topic = "cmd_sendlog_" + user_id + "_" + screen_name;
                        App.getAwsIotMqttManager().publishData(json.toString().getBytes(), topic, AWSIotMqttQos.QOS0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                JSONObject category = new JSONObject();
                JSONObject action = new JSONObject();
                JSONObject label = new JSONObject();
                try {
                    label = new JSONObject().put("time", time)
                            .put("content", finalContent1)
                            .put("playlist_name", playlist_name)
                            .put("screen_id", screen_id);

                    if (toSend != null) {
                        try {
                            JSONArray names = toSend.names();
                            for (int i = 0; i < names.length(); i++) {
                                String key = names.getString(i);
                                label.put(key, toSend.getString(key));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the connected path adds the MAC address to the action object.
                    String mac_address = getMacAddr();
                    Log.i(TAG, "connected: mac_address : " + mac_address);

                    action = new JSONObject().put("event_id", event_id)
                            .put("connected", true)
                            .put("public_ip", "")
                            .put("mac_address", mac_address)
                            .put("v", 32);

                    category = new JSONObject().put("user_id", user_id)
                            .put("screen_name", screen_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Live uploads run on the thread pool, so several events may upload at once. Both
                // outcome callbacks are empty, so a failed upload on this path is not saved to the
                // local table.
                new UploadLogsToServer(category.toString(), action.toString(), label.toString(), date, finalContent1, unix, new OnUploadComplete() {
                    @Override
                    public void apiSuccess() {
                    }

                    @Override
                    public void error() {

                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }
}
