/*
 * Keeps the running Application in a static field so helpers can reach a Context, and lazily
 * builds one AWS IoT MQTT manager and one S3 client that every caller shares. onCreate must run
 * first, because getContext and both getters read app. At start it initialises the networking
 * library and starts the analytics log handling. It also registers a receiver that writes each
 * connectivity change to PrefrenceHelper and sends it again as a local broadcast.
 */
package net.galrinia.screenoplayer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.services.s3.AmazonS3Client;
import com.androidnetworking.AndroidNetworking;

import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.Utility;
import net.galrinia.screenoplayer.helpers.analyticslogger.AnalyticsLoggerUtility;

/**
 * Application class. It holds the shared clients, starts the offline log uploads and turns every
 * connectivity change into the "internet_status" broadcast that the players listen to.
 */
public class App extends Application {

    /**
     * Set only in onCreate; until then getContext and the client getters would throw
     * NullPointerException.
     */
    private static App app;
    private static AWSIotMqttManager awsIotMqttManager;
    private static AmazonS3Client s3Client;

    public static Context getContext() {
        return app.getApplicationContext();
    }

    public static App getApp() {
        return app;
    }

    /**
     * synchronized so that two threads calling at once cannot each build a manager.
     */
    public static synchronized AWSIotMqttManager getAwsIotMqttManager() {
        if (awsIotMqttManager == null) {
            // The millisecond suffix gives each built manager its own MQTT client id; for example,
            // 12345 gives "screeno_player_12345".
            awsIotMqttManager = new AWSIotMqttManager("screeno_player_" + System.currentTimeMillis(),
                    app.getString(R.string.aws_iot_endpoint));
        }
        return awsIotMqttManager;
    }

    /**
     * The system property "screeno.backend.origin" points the client at another S3 endpoint.
     */
    public static synchronized AmazonS3Client getS3Client() {
        if (s3Client == null) {
            s3Client = new AmazonS3Client(Utility.getaAwsCredentialsProvider());
            // Read only when the client is first built, so a property set later has no effect
            // while the cached client lives.
            String origin = System.getProperty("screeno.backend.origin");
            if (origin != null) {
                s3Client.setEndpoint(origin);
            }
        }
        return s3Client;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        AndroidNetworking.initialize(getApplicationContext());
        // Follows app = this, so anything it starts can already call getContext.
        AnalyticsLoggerUtility.startLogsHandler();
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Asks the manager for the current state instead of reading the intent, so a
                // missing active network counts as disconnected.
                NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                boolean connected = networkInfo != null && networkInfo.isConnected();
                new PrefrenceHelper().setInternetStatus(connected);
                // Action and extra share the name "internet_status", and the extra carries the
                // boolean just stored.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("internet_status").putExtra("internet_status", connected));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
