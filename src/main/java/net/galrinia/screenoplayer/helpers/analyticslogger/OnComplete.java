/*
 * Signals that one fetch-and-upload pass of stored logs has finished.
 */
package net.galrinia.screenoplayer.helpers.analyticslogger;

public interface OnComplete {
    void onDone();
}
