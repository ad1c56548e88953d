/*
 * Declares a package-private listener that can show or hide a logging-stopped indicator.
 */
package net.galrinia.screenoplayer.schedule;

interface OnLoggingStoppedListener {
    void showLoggingStopped();
    void hideLoggingStopped();
}
