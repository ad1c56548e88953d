/*
 * Work the schedule presenter hands off: fetching and checking playlists, the blocking player loop
 * with its start and stop switches, the MQTT link, unpairing and screenshot upload, mostly
 * reporting back through callbacks.
 */
package net.galrinia.screenoplayer.schedule;

import android.graphics.Bitmap;

interface ScheduleMvpInteractor {

    void loadPlaylistForScreen(boolean isInternetAvailable, OnPlaylistLoadFinished onLoadPlaylistsForScreenFinished);

    void checkScheduleAndPlayContent();

    void startPlaying(OnPlaying onPlaying);

    void checkPlayerRunning(OnCheckPlayerRunning onCheckPlayerRunning);

    void doUnPair(OnUnpair onUnpair);

    void disconnectMQTT();

    void connectMQTT(OnMQTTConnected onMQTTConnected);

    void saveAndUploadScreenshot(Bitmap screenshot);

    void startPlayerLoop();

    void stopPlayerLoop();
}
