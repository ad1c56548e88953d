/*
 * Declares a package-private callback interface with a single no-argument method, loadPlayer.
 */
package net.galrinia.screenoplayer.schedule;

interface OnCheckPlayerRunning {
    void loadPlayer();
}
