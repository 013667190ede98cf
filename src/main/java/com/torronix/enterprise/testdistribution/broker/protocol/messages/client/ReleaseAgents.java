package com.torronix.enterprise.testdistribution.broker.protocol.messages.client;

import org.immutables.value.Value;

/**
 * Gives every agent of a request back to the broker.
 */
@Value.Immutable
public interface ReleaseAgents extends ClientMessage {

    int requestId();

    static ReleaseAgents create(int requestId) {
        return ImmutableReleaseAgents.of(requestId);
    }
}
