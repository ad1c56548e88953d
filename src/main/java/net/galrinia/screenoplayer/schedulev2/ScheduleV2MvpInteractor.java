/*
 * Model-side contract for the schedule screen: campaign loading, playback wiring, the MQTT command
 * channel, screenshot upload and unpairing.
 */
package net.galrinia.screenoplayer.schedulev2;

import android.graphics.Bitmap;

public interface ScheduleV2MvpInteractor {
    void loadCampaign();

    void startPlayer(OnPlayer onPlayer);

    void stopPlayer();

    void connectMQTT(OnMQTTConnected onMQTTConnected);

    void disconnectMQTT();

    void saveAndUploadScreenshot(Bitmap bitmap);

    void doUnpair(OnUnpairDone onUnpairDone);
}
