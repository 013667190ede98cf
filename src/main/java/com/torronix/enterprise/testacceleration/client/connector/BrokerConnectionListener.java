package com.torronix.enterprise.testacceleration.client.connector;

import com.torronix.enterprise.testdistribution.broker.protocol.messages.server.AgentAssigned;

/**
 * Hears of the broker connection and of what the broker sends. Every method does nothing unless
 * overridden.
 */
public interface BrokerConnectionListener {

    default void connected(BrokerConnection connection) {
    }

    default void disconnected() {
    }

    default void agentAssigned(AgentAssigned agentAssigned) {
    }
}
