// Stand-in for the AWS IoT SDK's AWSIotMqttClientStatusCallback, written for this project: called members only.
package com.amazonaws.mobileconnectors.iot;

/** Receives connection status changes of an {@link AWSIotMqttManager}. */
public interface AWSIotMqttClientStatusCallback {
    enum AWSIotMqttClientStatus {
        Connecting,
        Connected,
        ConnectionLost,
        Reconnecting
    }

    void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable);
}
