package com.torronix.enterprise.testdistribution.broker.protocol.messages.client;

import com.torronix.enterprise.testdistribution.broker.protocol.messages.common.RequestId;

import java.util.Set;

import org.immutables.value.Value;

/**
 * Asks the broker whether agents that meet every requirement are available; the broker answers.
 */
@Value.Immutable
public interface EstimateAgents extends ClientMessage {

    RequestId requestId();

    int maxAgents();

    Set<String> requirements();

    static EstimateAgents create(RequestId requestId, int maxAgents, Set<String> requirements) {
        return ImmutableEstimateAgents.of(requestId, maxAgents, requirements);
    }
}
