/*
 * Callback pair for showing or hiding a ticker.
 */
package net.galrinia.screenoplayer.schedulev2;

public interface Checked {
    void showTicker();
    void hideTicker();
}
