package com.torronix.enterprise.testdistribution.broker.protocol.messages.client;

import com.torronix.enterprise.testdistribution.broker.protocol.messages.common.RequestId;
import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import java.util.Set;

import org.immutables.value.Value;

/**
 * Asks the broker for up to maxAgents agents that meet every requirement, to run the worker jar.
 */
@Value.Immutable
public interface AcquireAgents extends ClientMessage {

    RequestId requestId();

    int maxAgents();

    Set<String> requirements();

    HashCode workerJarHash();

    static AcquireAgents create(RequestId requestId, int maxAgents, Set<String> requirements, HashCode workerJarHash) {
        return ImmutableAcquireAgents.of(requestId, maxAgents, requirements, workerJarHash);
    }
}
