/*
 * Callback for refresh and screenshot commands after an MQTT connection.
 */
package net.galrinia.screenoplayer.schedulev2;

interface OnMQTTConnected {
    void doRefresh();
    void takeScreenShot();
}
