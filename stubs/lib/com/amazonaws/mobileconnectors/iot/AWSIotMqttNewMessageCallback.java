// Stand-in for the AWS IoT SDK's AWSIotMqttNewMessageCallback, written for this project: called members only.
package com.amazonaws.mobileconnectors.iot;

/** Receives messages published to a subscribed topic. */
public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
