/*
 * Typed getters and setters over the SharedPreferences file "screeno_player", each pair tied to
 * one key with its own default. Every instance opens the file through App.getContext, so
 * App.onCreate must have run. SharedPreferences hands back the same in-process object for a name,
 * so a write through one instance is read at once through another. All writes go through apply.
 */
package net.galrinia.screenoplayer.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import net.galrinia.screenoplayer.App;

/**
 * Every stored setting and state of the player, kept in one SharedPreferences file.
 */
public class PrefrenceHelper {

    /**
     * Opened once, when the object is built, not on each call.
     */
    private final SharedPreferences sharedPreferences = App.getContext().getSharedPreferences("screeno_player", Context.MODE_PRIVATE);

    private String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so no write failure
        // reaches the caller.
        sharedPreferences.edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key, so each getter then returns its default: getIsPaired false,
     * getIsFirstTimeLaunched true, getUserId "NA".
     */
    public void clearAll() {
        sharedPreferences.edit().clear().apply();
    }

    public String getScreenName() {
        return getString("screen_name", "NA");
    }

    public void setScreenName(String screenName) {
        putString("screen_name", screenName);
    }

    public String getUserId() {
        return getString("user_id", "NA");
    }

    public void setUserId(String userId) {
        putString("user_id", userId);
    }

    public void setPairingCode(String pairingCode) {
        putString("pairing_code", pairingCode);
    }

    /**
     * The screen's id as the server returned it on the pairing check.
     */
    public String getId() {
        // Stored under "screen_id"; getScreenId reads the same key, so the two always agree.
        return getString("screen_id", "NA");
    }

    public void setId(String id) {
        putString("screen_id", id);
    }

    public String getScreenId() {
        return getId();
    }

    public boolean getIsPaired() {
        return getBoolean("is_paired", false);
    }

    public void setIsPaired(boolean isPaired) {
        putBoolean("is_paired", isPaired);
    }

    public boolean getIsFirstTimeLaunched() {
        // Defaults to true, so a fresh install counts as a first launch until
        // setIsFirstTimeLaunchedToFlase runs; after that, only clearAll makes it true again.
        return getBoolean("is_first_time_launched", true);
    }

    public void setIsFirstTimeLaunchedToFlase() {
        putBoolean("is_first_time_launched", false);
    }

    public boolean getHDMIState() {
        return getBoolean("hdmi_state", true);
    }

    public void setHDMIState(boolean hdmiState) {
        putBoolean("hdmi_state", hdmiState);
    }

    public boolean getInternetStatus() {
        // True until App's connectivity receiver first writes it, so a reader before any broadcast
        // assumes online.
        return getBoolean("internet_status", true);
    }

    public void setInternetStatus(boolean internetStatus) {
        putBoolean("internet_status", internetStatus);
    }

    public boolean getLiveLogs() {
        return getBoolean("live_logs", false);
    }

    public void setLiveLogs(boolean liveLogs) {
        putBoolean("live_logs", liveLogs);
    }

    public String getOrientation() {
        return getString("orientation", "NA");
    }

    public void setOrientation(String orientation) {
        putString("orientation", orientation);
    }

    public String getVideoType() {
        // Utility.showConfigurationDialog stores an entry of the player_types array here;
        // "VIDEOVIEW" is used until then.
        return getString("video_type", "VIDEOVIEW");
    }

    public void setVideoType(String videoType) {
        putString("video_type", videoType);
    }

    /**
     * The last getCampaignForApp response.
     */
    public String getResponse() {
        // Defaults to "[]", so a reader parsing it as a JSON array gets an empty array rather than
        // failing.
        return getString("response", "[]");
    }

    public void setResponse(String response) {
        putString("response", response);
    }

    public String getPlaylistJson() {
        return getString("playlists_json", "[]");
    }

    public void setPlaylistsJson(String playlistsJson) {
        putString("playlists_json", playlistsJson);
    }

    public String getCurrentPlaylist() {
        return getString("current_playlist", "NA");
    }

    public void setCurrentPlaylist(String currentPlaylist) {
        putString("current_playlist", currentPlaylist);
    }

    public String getCurrentPlaylistName() {
        return getString("current_playlist_name", "NA");
    }

    public void setCurrentPlaylistName(String currentPlaylistName) {
        putString("current_playlist_name", currentPlaylistName);
    }

    public void setIsPlaylistNotRunning(boolean isPlaylistNotRunning) {
        putBoolean("is_playlist_not_running", isPlaylistNotRunning);
    }

    public boolean isShowingLoading() {
        return getBoolean("showing_loading", false);
    }

    public void setShowingLoading(boolean showingLoading) {
        putBoolean("showing_loading", showingLoading);
    }

    public void setShowNoNewPlaylist() {
        // Only ever writes true; nothing in this class sets it back except clearAll.
        putBoolean("show_no_new_playlist", true);
    }

    /**
     * Time of the player's last pass, in milliseconds.
     */
    public void setTime(long time) {
        // Written directly because the private helpers cover only strings and booleans; no getter
        // for this key exists here.
        sharedPreferences.edit().putLong("time", time).apply();
    }
}
