/*
 * Links the schedule view to the interactor, keeping no state beyond the two references it gets at
 * construction. Calls from the view go straight to the interactor. Results come back through
 * anonymous OnPlayer, OnUnpairDone and OnMQTTConnected adapters, which forward each event to the
 * matching view method.
 */
package net.galrinia.screenoplayer.schedulev2;

import android.graphics.Bitmap;

public class ScheduleV2Presenter implements ScheduleV2MvpPresenter {

    private final ScheduleV2MvpView scheduleV2MvpView;
    private final ScheduleV2MvpInteractor scheduleV2MvpInteractor;

    public ScheduleV2Presenter(ScheduleV2MvpView scheduleV2MvpView, ScheduleV2MvpInteractor scheduleV2MvpInteractor) {
        this.scheduleV2MvpView = scheduleV2MvpView;
        this.scheduleV2MvpInteractor = scheduleV2MvpInteractor;
    }

    @Override
    public void loadCampaign() {
        scheduleV2MvpInteractor.loadCampaign();
    }

    @Override
    public void startPlayer() {
        // Adapts playback events to the view. Download progress and the "Downloading ..." message
        // both appear as a snack message, not as content.
        scheduleV2MvpInteractor.startPlayer(new OnPlayer() {

            @Override
            public void playHtmlContent(String path) {
                scheduleV2MvpView.loadWebPage(path);
            }

            @Override
            public void showContentDownloading(String message) {
                scheduleV2MvpView.showInfoSnack(message);
            }

            @Override
            public void playImageContent(String path) {
                scheduleV2MvpView.loadImage(path);
            }

            @Override
            public void playVideoContent(String path) {
                scheduleV2MvpView.loadVideo(path);
            }

            @Override
            public void stopShowingContent() {
                scheduleV2MvpView.stopShowingContent();
            }
        });
    }

    @Override
    public void stopPlayer() {
        // The interactor is stopped first, so no further play broadcasts arrive after the view has
        // cleared its content.
        scheduleV2MvpInteractor.stopPlayer();
        scheduleV2MvpView.stopShowingContent();
    }

    @Override
    public void doUnPair() {
        scheduleV2MvpInteractor.doUnpair(new OnUnpairDone() {
            @Override
            public void doRefresh() {
                scheduleV2MvpView.doRefresh();
            }
        });
    }

    @Override
    public void connectMQTT() {
        // The "unpair" and "refresh" remote commands both end in view.doRefresh. A "screen_shot"
        // command asks the view to capture the screen, and the view is expected to hand the bitmap
        // back through saveAndUploadScreenshot.
        scheduleV2MvpInteractor.connectMQTT(new OnMQTTConnected() {
            @Override
            public void doRefresh() {
                scheduleV2MvpView.doRefresh();
            }

            @Override
            public void takeScreenShot() {
                scheduleV2MvpView.takeScreenShot();
            }
        });
    }

    @Override
    public void disconnectMQTT() {
        scheduleV2MvpInteractor.disconnectMQTT();
    }

    @Override
    public void saveAndUploadScreenshot(Bitmap bitmap) {
        scheduleV2MvpInteractor.saveAndUploadScreenshot(bitmap);
    }
}
