/*
 * Runs one upload pass over the locally stored analytics logs. Every row is read on a background
 * thread, each one is re-sent through UploadLogsToServer, and rows whose upload succeeds are
 * deleted. A shared countdown makes the OnComplete callback fire after the last upload reports, so
 * the scheduler can start the next pass.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.galrinia.screenoplayer.App;

@SuppressLint("StaticFieldLeak")
class FetchAndUploadLogs extends AsyncTask<Void, Void, List<AnalyticsLog>> {
    private static final String TAG = "FetchAndUploadLogs";
    private final OnComplete onComplete;

    public FetchAndUploadLogs(OnComplete onComplete) {
        this.onComplete = onComplete;
    }

    @Override
    protected List<AnalyticsLog> doInBackground(Void... voids) {
        try {
            // Any read failure becomes null, which onPostExecute treats like an empty table.
            return AnalyticsDatabase.getAnalyticsDatabase(App.getContext()).analyticsLogDao().getAnalyticsLogs();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<AnalyticsLog> analyticsLogs) {
        super.onPostExecute(analyticsLogs);
        if (analyticsLogs == null || analyticsLogs.isEmpty()) {
            // Nothing to upload: the pass is over, so the next one is scheduled now.
            onComplete.onDone();
        } else {
            // onDone fires once per pass, after its last upload has finished, whether it
            // succeeded or failed.
            AtomicInteger pending = new AtomicInteger(analyticsLogs.size());

            for (AnalyticsLog analyticsLog : analyticsLogs) {

                // Tasks run one at a time on the serial executor, but each one only starts its
                // request and the response arrives later. For that reason, the countdown tracks
                // the pass, not task completion.
                new UploadLogsToServer(analyticsLog.getCategory(), analyticsLog.getAction(), analyticsLog.getLabel(),
                        analyticsLog.getDate(), analyticsLog.getContent(), analyticsLog.getUnix(), new OnUploadComplete() {
                    @Override
                    public void apiSuccess() {

                        // Deletion is started, not awaited, before the countdown is decremented.
                        new DeleteAnalyticsLogs(analyticsLog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        if (pending.decrementAndGet() == 0) {
                            onComplete.onDone();
                        }
                    }

                    @Override
                    public void error() {
                        // For example, with three rows where two succeed and one fails, the
                        // counter goes 3, 2, 1, 0 and onDone runs on the third report. The failed
                        // row stays stored for the next pass.
                        if (pending.decrementAndGet() == 0) {
                            onComplete.onDone();
                        }
                    }
                }).executeOnExecutor(SERIAL_EXECUTOR);
            }
        }
    }
}
