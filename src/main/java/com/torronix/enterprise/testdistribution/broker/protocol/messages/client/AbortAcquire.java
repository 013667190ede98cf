package com.torronix.enterprise.testdistribution.broker.protocol.messages.client;

import org.immutables.value.Value;

/**
 * Stops the broker from assigning further agents to a request.
 */
@Value.Immutable
public interface AbortAcquire extends ClientMessage {

    int requestId();

    static AbortAcquire create(int requestId) {
        return ImmutableAbortAcquire.of(requestId);
    }
}
