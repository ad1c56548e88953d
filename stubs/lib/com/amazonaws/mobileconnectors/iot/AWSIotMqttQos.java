// Stand-in for the AWS IoT SDK's AWSIotMqttQos, written for this project: called members only.
package com.amazonaws.mobileconnectors.iot;

/** MQTT quality of service; the in-process broker delivers every message once regardless. */
public enum AWSIotMqttQos {
    QOS0,
    QOS1
}
