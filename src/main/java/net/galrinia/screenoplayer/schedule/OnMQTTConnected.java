/*
 * Declares a package-private callback with two actions: take a screenshot and refresh.
 */
package net.galrinia.screenoplayer.schedule;

interface OnMQTTConnected {
    void takeScreenShot();
    void doRefresh();
}
