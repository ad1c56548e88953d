/*
 * Room entity whose private fields become the columns of analytics_logs, read and written through
 * the getters and setters.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One play log kept while offline; category, action and label hold JSON object text.
 */
@Entity(tableName = "analytics_logs")
public class AnalyticsLog {
    /**
     * Left at 0 before insert, so Room assigns the next id; ids then follow insertion order, and
     * deleteLog finds the row by this key alone.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String category;
    private String label;
    private String action;
    /**
     * The play's date as yyyy-MM-dd text, the same form Utility.getDate gives.
     */
    private String date;
    /**
     * The played content as handed to the logger, for example "ad.png".
     */
    private String content;
    private String unix;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUnix() {
        return unix;
    }

    public void setUnix(String unix) {
        this.unix = unix;
    }
}
