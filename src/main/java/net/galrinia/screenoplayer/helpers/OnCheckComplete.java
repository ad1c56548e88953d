package net.galrinia.screenoplayer.helpers;

/**
 * Result of a CheckInternet query; exactly one of the two is called.
 */
public interface OnCheckComplete {
    void connected();

    void disconnected();
}
