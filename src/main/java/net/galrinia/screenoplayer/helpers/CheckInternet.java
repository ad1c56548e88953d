/*
 * Checks connectivity on the main thread after the constructor returns. The constructor only posts
 * a one-shot task, and that task reads the active network and calls exactly one of connected or
 * disconnected.
 */
package net.galrinia.screenoplayer.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.galrinia.screenoplayer.App;

/**
 * Asks ConnectivityManager whether a network is connected and reports once, later, on the main
 * thread.
 */
public class CheckInternet {
    private static final String TAG = "CheckInternet";

    public CheckInternet(String tag, OnCheckComplete onCheckComplete) {
        // Posting defers the work even when already on the main thread, so the constructor
        // finishes before either callback runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // No active network counts as disconnected; the tag only labels the log line.
                boolean connected = networkInfo != null && networkInfo.isConnected();
                Log.d(TAG, tag + ": connected = " + connected);
                if (connected) {
                    onCheckComplete.connected();
                } else {
                    onCheckComplete.disconnected();
                }
            }
        });
    }
}
