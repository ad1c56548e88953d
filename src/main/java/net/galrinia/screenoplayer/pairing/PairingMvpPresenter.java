/*
 * The single action the pairing screen asks of its presenter.
 */
package net.galrinia.screenoplayer.pairing;

interface PairingMvpPresenter {
    void doPairing(String code, int height, int width);
}
