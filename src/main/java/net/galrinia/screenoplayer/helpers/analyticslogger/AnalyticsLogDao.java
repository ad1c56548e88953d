/*
 * Room generates the implementation. Each call touches the database, so callers run it off the
 * main thread.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AnalyticsLogDao {
    @Insert
    void insertLog(AnalyticsLog analyticsLog);

    @Delete
    void deleteLog(AnalyticsLog analyticsLog);

    /**
     * Oldest first.
     */
    @Query("SELECT * FROM analytics_logs ORDER BY id")
    List<AnalyticsLog> getAnalyticsLogs();
}
