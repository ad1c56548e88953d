/*
 * Pairing work behind the presenter; the results come back through OnPairing.
 */
package net.galrinia.screenoplayer.pairing;

interface PairingMvpInteractor {
    void doPairing(String code, int height, int width, OnPairing onPairing);
}
