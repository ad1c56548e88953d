/*
 * Screen operations that PairingPresenter calls on PairingActivity.
 */
package net.galrinia.screenoplayer.pairing;

interface PairingMvpView {
    void proceedToScheduleAndPlay();
    void showCodeError(String error);
    void showProgress();
    void hideProgress();
}
