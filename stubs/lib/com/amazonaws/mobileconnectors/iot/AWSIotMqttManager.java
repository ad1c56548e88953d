// Stand-in for the AWS IoT SDK's AWSIotMqttManager, written for this project: called members only.
// AWS IoT Core is replaced by a plain MQTT broker inside this process, shared by every manager.
// Exact topic names only (no wildcards); QoS is accepted and ignored.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.auth.AWSCredentialsProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AWSIotMqttManager {
    /** The broker: topic -> (manager -> its one callback for that topic). Guarded by itself. */
    private static final Map<String, Map<AWSIotMqttManager, AWSIotMqttNewMessageCallback>> SUBSCRIPTIONS =
            new LinkedHashMap<>();

    private final String clientId;
    private final String endpoint;

    public AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    /** Credentials are not checked; reports Connected synchronously on the caller's thread. */
    public void connect(AWSCredentialsProvider credentialsProvider, AWSIotMqttClientStatusCallback statusCallback) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(
                    AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
        }
    }

    /** Subscribing to a topic this manager already has replaces its callback. */
    public void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.computeIfAbsent(topic, t -> new LinkedHashMap<>()).put(this, callback);
        }
    }

    /**
     * Delivers data to every current subscriber of exactly this topic, synchronously on this
     * thread. Subscribers are snapshotted first, so callbacks may publish or (un)subscribe.
     */
    public void publishData(byte[] data, String topic, AWSIotMqttQos qos) {
        List<AWSIotMqttNewMessageCallback> targets;
        synchronized (SUBSCRIPTIONS) {
            Map<AWSIotMqttManager, AWSIotMqttNewMessageCallback> subscribers = SUBSCRIPTIONS.get(topic);
            if (subscribers == null) {
                return;
            }
            targets = new ArrayList<>(subscribers.values());
        }
        for (AWSIotMqttNewMessageCallback target : targets) {
            target.onMessageArrived(topic, data);
        }
    }

    /** Drops all of this manager's subscriptions. */
    public void disconnect() {
        synchronized (SUBSCRIPTIONS) {
            Iterator<Map<AWSIotMqttManager, AWSIotMqttNewMessageCallback>> it = SUBSCRIPTIONS.values().iterator();
            while (it.hasNext()) {
                Map<AWSIotMqttManager, AWSIotMqttNewMessageCallback> subscribers = it.next();
                subscribers.remove(this);
                if (subscribers.isEmpty()) {
                    it.remove();
                }
            }
        }
    }
}
