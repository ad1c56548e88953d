/*
 * Relays a pairing request to the interactor and forwards each OnPairing callback to the matching
 * view method. pairingSuccess is forwarded as proceedToScheduleAndPlay. It keeps no state of its
 * own beyond the view and the interactor.
 */
package net.galrinia.screenoplayer.pairing;

class PairingPresenter implements PairingMvpPresenter {

    private final PairingMvpView pairingMvpView;
    private final PairingMvpInteractor pairingMvpInteractor;

    PairingPresenter(PairingMvpView pairingMvpView, PairingMvpInteractor pairingMvpInteractor) {
        this.pairingMvpView = pairingMvpView;
        this.pairingMvpInteractor = pairingMvpInteractor;
    }


    @Override
    public void doPairing(String code, int height, int width) {
        // A new callback object is built for each request, and each one calls into the view it was
        // created with.
        pairingMvpInteractor.doPairing(code, height, width, new OnPairing() {
            @Override
            public void showCodeError(String error) {
                pairingMvpView.showCodeError(error);
            }

            @Override
            public void pairingSuccess() {
                // Success means the interactor has already stored the pairing, so the view can
                // rerun the startup flow.
                pairingMvpView.proceedToScheduleAndPlay();
            }

            @Override
            public void hideProgress() {
                pairingMvpView.hideProgress();
            }

            @Override
            public void showProgress() {
                pairingMvpView.showProgress();
            }
        });
    }



}
