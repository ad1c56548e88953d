/*
 * Callbacks MainPresenter calls on MainActivity; most of them open another activity and finish
 * this one.
 */
package net.galrinia.screenoplayer.main;

interface MainMvpView {

    void showSplash();
    
    void goToPairingActivity();

    void goToScheduleActivity();

    void goToVideoViewActivity();

    void gotToExoPlayerActivity();

    void proceedWIthPairingAndScheduling();
}
