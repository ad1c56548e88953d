/*
 * Callback fired once unpairing is done, asking for a refresh.
 */
package net.galrinia.screenoplayer.schedulev2;

public interface OnUnpairDone {
    void doRefresh();
}
