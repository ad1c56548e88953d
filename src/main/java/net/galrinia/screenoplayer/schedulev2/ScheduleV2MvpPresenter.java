/*
 * Actions the schedule view can request from its presenter, each forwarded to the interactor.
 */
package net.galrinia.screenoplayer.schedulev2;

import android.graphics.Bitmap;

public interface ScheduleV2MvpPresenter {

    void loadCampaign();

    void startPlayer();

    void stopPlayer();

    void connectMQTT();

    void disconnectMQTT();

    void saveAndUploadScreenshot(Bitmap bitmap);

    void doUnPair();
}
