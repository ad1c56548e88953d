/*
 * Room database for the analytics_logs table, with one instance per process built on first use.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {AnalyticsLog.class}, version = 1, exportSchema = false)
public abstract class AnalyticsDatabase extends RoomDatabase {
    private static AnalyticsDatabase analyticsDatabase;

    public abstract AnalyticsLogDao analyticsLogDao();

    public static synchronized AnalyticsDatabase getAnalyticsDatabase(Context context) {
        if (analyticsDatabase == null) {
            // Built from the application context so the cached instance holds no activity; the
            // synchronized getter keeps two threads from building two.
            analyticsDatabase = Room.databaseBuilder(context.getApplicationContext(), AnalyticsDatabase.class, "analytics_logs.db").build();
        }
        return analyticsDatabase;
    }
}
