/*
 * Callbacks PairingInteractor uses to report progress, input errors and success of a pairing
 * request.
 */
package net.galrinia.screenoplayer.pairing;

interface OnPairing {
    void showCodeError(String error);
    void pairingSuccess();
    void hideProgress();
    void showProgress();
}
