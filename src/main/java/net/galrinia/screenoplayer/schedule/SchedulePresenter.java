/*
 * Connects the schedule screen's view to its interactor. Calls from the view that need no reply
 * pass straight to the interactor. Calls that need a reply get an anonymous callback whose methods
 * only call the matching view method, so the interactor can reach the screen without holding the
 * view. Both collaborators are fixed in the constructor, and the presenter keeps no other state
 * between calls.
 */
package net.galrinia.screenoplayer.schedule;

import android.graphics.Bitmap;

class SchedulePresenter implements ScheduleMvpPresenter {

    private static final String TAG = "SchedulePresenter";
    private final ScheduleMvpView scheduleMvpView;
    private final ScheduleMvpInteractor scheduleMvpInteractor;

    /**
     * Both references are final and kept for the presenter's lifetime, so every callback created
     * later reaches this same view.
     */
    SchedulePresenter(ScheduleMvpView scheduleMvpView, ScheduleMvpInteractor scheduleMvpInteractor) {
        this.scheduleMvpView = scheduleMvpView;
        this.scheduleMvpInteractor = scheduleMvpInteractor;
    }

    @Override
    public void checkScheduleAndPlayContent() {
        scheduleMvpInteractor.checkScheduleAndPlayContent();
    }

    @Override
    public void loadPlaylistForScreen(boolean isInternetAvailable) {
        // The interactor gets the online flag unchanged; when it reports through
        // loadSchedulePlaylists, the view is asked to run its schedule check.
        scheduleMvpInteractor.loadPlaylistForScreen(isInternetAvailable, new OnPlaylistLoadFinished() {
            @Override
            public void loadSchedulePlaylists() {
             scheduleMvpView.loadCheckSchedule();
            }
        });
    }

    @Override
    public void startPlaying() {
        // Each playback event from the interactor maps one-to-one onto a view method;
        // showWithTillDownloadComplete is routed to showWaithTillDownloadComplete.
        scheduleMvpInteractor.startPlaying(new OnPlaying() {
            @Override
            public void playImage(final String path) {
                scheduleMvpView.showImageView(path);
            }

            @Override
            public void playVideo(String path) {
                scheduleMvpView.showVideoView(path);
            }

            @Override
            public void showContentNotSupported() {
                scheduleMvpView.showContentNotSupported();
            }

            @Override
            public void showWithTillDownloadComplete() {
                scheduleMvpView.showWaithTillDownloadComplete();
            }

            @Override
            public void showHtmlContent(String url) {
                scheduleMvpView.showHtmlContent(url);
            }

            @Override
            public void showNoNewPlaylists() {
                scheduleMvpView.showNoNewPlaylists();
            }

            @Override
            public void showInfoSnack(String message) {
                scheduleMvpView.showInfoSnack(message);
            }

            @Override
            public void stopShowingContent(String type) {
                scheduleMvpView.stopShowingContent(type);
            }
        });
    }

    @Override
    public void loadPlayer() {
        // The view loads the player only if the interactor invokes this callback after its running
        // check.
        scheduleMvpInteractor.checkPlayerRunning(new OnCheckPlayerRunning() {
            @Override
            public void loadPlayer() {
                scheduleMvpView.loadPlayer();
            }
        });
    }

    @Override
    public void connectMQTT() {
        // Commands arriving over the MQTT connection reach the view only through this callback,
        // either as a refresh or as a screenshot request.
        scheduleMvpInteractor.connectMQTT(new OnMQTTConnected() {

            @Override
            public void doRefresh() {
                scheduleMvpView.doRefresh();
            }

            @Override
            public void takeScreenShot() {
                scheduleMvpView.takeScreenShot();
            }
        });
    }

    @Override
    public void disconnectMQTT() {
        scheduleMvpInteractor.disconnectMQTT();
    }

    @Override
    public void doUnPair() {
        // After unpairing, the interactor calls back and the view refreshes.
        scheduleMvpInteractor.doUnPair(new OnUnpair() {
            @Override
            public void doRefresh() {
                scheduleMvpView.doRefresh();
            }
        });
    }

    @Override
    public void saveAndUploadScreenshot(Bitmap bitmap) {
        scheduleMvpInteractor.saveAndUploadScreenshot(bitmap);
    }

    @Override
    public void stopPlayerLoop() {
        scheduleMvpInteractor.stopPlayerLoop();
    }

    @Override
    public void startPlayerLoop() {
        scheduleMvpInteractor.startPlayerLoop();
    }
}
