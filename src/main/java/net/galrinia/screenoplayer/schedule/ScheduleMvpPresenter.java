/*
 * Actions the schedule screen asks of its presenter, covering playlist loading and checks, the
 * player loop, the MQTT link, unpairing and screenshot upload.
 */
package net.galrinia.screenoplayer.schedule;

import android.graphics.Bitmap;

interface ScheduleMvpPresenter {

    void checkScheduleAndPlayContent();

    void loadPlaylistForScreen(boolean isInternetAvailable);

    void startPlaying();

    void loadPlayer();

    void doUnPair();

    void disconnectMQTT();

    void connectMQTT();

    void saveAndUploadScreenshot(Bitmap screenshot);

    void startPlayerLoop();

    void stopPlayerLoop();
}
