/*
 * Startup steps that MainActivity and its callbacks trigger on the presenter.
 */
package net.galrinia.screenoplayer.main;

interface MainMvpPresenter {
    void checkIsPaired();
    void checkIsLaunchedFirstTime();
    void disableSplashAndContinueWithPairingAndScheduling();
    void chooseScheduleActivity();
}
