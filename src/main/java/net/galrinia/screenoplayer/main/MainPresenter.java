/*
 * Turns interactor answers into view navigation by passing each check an anonymous callback whose
 * branches call exactly one view method. It keeps no state besides its two collaborators, so the
 * order comes from the chain of calls: first-launch check, then splash or pairing check, then the
 * pairing screen or the schedule choice, then one of two player activities. Some steps go through
 * the view and back into this presenter, as proceedWIthPairingAndScheduling does when it calls
 * checkIsPaired.
 */
package net.galrinia.screenoplayer.main;

import android.util.Log;

class MainPresenter implements MainMvpPresenter {

    private final MainMvpView mainMvpView;
    private final MainMvpInteractor mainMvpInteractor;

    private static final String TAG = "MainPresenter";

    MainPresenter(MainMvpView mainMvpView, MainMvpInteractor mainMvpInteractor) {
        this.mainMvpView = mainMvpView;
        this.mainMvpInteractor = mainMvpInteractor;
    }

    @Override
    public void checkIsPaired() {
        mainMvpInteractor.checkIsPaired(new OnCheckFinished() {
            @Override
            public void gotTrue() {
                Log.d(TAG, "gotTrue() called");
                // The view calls back into chooseScheduleActivity, so a paired device goes on to
                // choose a player.
                mainMvpView.goToScheduleActivity();
            }

            @Override
            public void gotFalse() {
              
                mainMvpView.goToPairingActivity();
            }
        });
    }

    @Override
    public void checkIsLaunchedFirstTime() {
        mainMvpInteractor.checkIsLaunchedFirstTime(new OnCheckFinished() {
            @Override
            public void gotTrue() {
                // showSplash in the view calls disableSplashAndContinueWithPairingAndScheduling,
                // so a first launch still reaches the pairing check.
                mainMvpView.showSplash();
            }

            @Override
            public void gotFalse() {
                mainMvpView.proceedWIthPairingAndScheduling();
            }
        });
    }

    @Override
    public void disableSplashAndContinueWithPairingAndScheduling() {
        // The flag is cleared before the view moves on, so the next launch skips this step even if
        // pairing is still pending.
        mainMvpInteractor.disableSplash();
        mainMvpView.proceedWIthPairingAndScheduling();
    }

    @Override
    public void chooseScheduleActivity() {
        mainMvpInteractor.checkScheduleActivity(new OnCheck() {
            @Override
            public void chooseVideView() {
                mainMvpView.goToVideoViewActivity();
            }

            @Override
            public void chooseExoPlayer() {
                mainMvpView.gotToExoPlayerActivity();
            }
        });
    }

}
