/*
 * Runs a repeating background pass that checks connectivity and, when online, uploads stored
 * offline logs through FetchAndUploadLogs. Each pass starts 10 seconds after the previous one
 * finishes. The next run is scheduled only from a pass's own callback, so passes within one chain
 * never overlap.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import android.os.AsyncTask;
import android.os.Handler;

import net.galrinia.screenoplayer.helpers.CheckInternet;
import net.galrinia.screenoplayer.helpers.OnCheckComplete;

public class AnalyticsLoggerUtility {
    private static final String TAG = "AnalyticsLoggerUtility";
    /**
     * The handler is created at class load, so it binds to that thread's Looper; the class must
     * first be used on a thread that has one.
     */
    private static final Handler handler = new Handler();
    private static final Runnable processlogs = new Runnable() {
        @Override
        public void run() {
            new CheckInternet("processOfflineLogs", new OnCheckComplete() {
                @Override
                public void connected() {
                    new FetchAndUploadLogs(new OnComplete() {
                        @Override
                        public void onDone() {
                            startLogsHandler();
                        }
                    }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }

                @Override
                public void disconnected() {
                    startLogsHandler();
                }
            });
        }
    };

    /**
     * Each call posts another delayed run, so calling it twice starts two independent cycles.
     */
    public static void startLogsHandler() {
        handler.postDelayed(processlogs, 10 * 1000);
    }

    /**
     * Removes only a pending delayed run; a pass already in progress still calls startLogsHandler
     * when it ends, which restarts the cycle.
     */
    public static void stopLogsHandler() {
        handler.removeCallbacks(processlogs);
    }
}
