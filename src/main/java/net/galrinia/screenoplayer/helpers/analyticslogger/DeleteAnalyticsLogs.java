/*
 * Deletes one stored analytics log row off the main thread after that row's upload has succeeded.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import android.os.AsyncTask;

import net.galrinia.screenoplayer.App;

public class DeleteAnalyticsLogs extends AsyncTask<Void, Void, Void> {
    private AnalyticsLog analyticsLog;

    public DeleteAnalyticsLogs(AnalyticsLog analyticsLog) {
        this.analyticsLog = analyticsLog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AnalyticsDatabase.getAnalyticsDatabase(App.getContext()).analyticsLogDao().deleteLog(analyticsLog);
        return null;
    }
}
