/*
 * Work the main presenter asks of its interactor; the answers come back through OnCheckFinished or
 * OnCheck callbacks.
 */
package net.galrinia.screenoplayer.main;

interface MainMvpInteractor {
    void checkIsPaired(OnCheckFinished onCheckFinished);
    void checkIsLaunchedFirstTime(OnCheckFinished onCheckFinished);
    void disableSplash();
    void checkScheduleActivity(OnCheck onCheck);
}
