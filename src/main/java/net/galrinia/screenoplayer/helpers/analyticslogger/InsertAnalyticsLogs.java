/*
 * Writes one AnalyticsLog row to the local analytics database on a background thread, so that
 * FetchAndUploadLogs can send it once a connection returns.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import android.os.AsyncTask;

import net.galrinia.screenoplayer.App;

class InsertAnalyticsLogs extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "InsertAnalyticsLogs";
    private AnalyticsLog analyticsLog;

    public InsertAnalyticsLogs(AnalyticsLog analyticsLog) {
        this.analyticsLog = analyticsLog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AnalyticsDatabase.getAnalyticsDatabase(App.getContext()).analyticsLogDao().insertLog(analyticsLog);
        return null;
    }
}
