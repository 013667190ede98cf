package com.torronix.enterprise.testdistribution.broker.protocol.messages.client;

import java.util.UUID;

import org.immutables.value.Value;

/**
 * Gives one agent of a request back to the broker.
 */
@Value.Immutable
public interface ReleaseAgent extends ClientMessage {

    int requestId();

    UUID agentId();

    boolean forced();

    static ReleaseAgent create(int requestId, UUID agentId, boolean forced) {
        return ImmutableReleaseAgent.of(requestId, agentId, forced);
    }
}
