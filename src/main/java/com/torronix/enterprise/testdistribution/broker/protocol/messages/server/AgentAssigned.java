package com.torronix.enterprise.testdistribution.broker.protocol.messages.server;

import java.util.UUID;

import org.immutables.value.Value;

/**
 * The broker's word that an agent now serves a request.
 */
@Value.Immutable
public interface AgentAssigned {

    int requestId();

    UUID agentId();

    String agentName();

    static AgentAssigned create(int requestId, UUID agentId, String agentName) {
        return ImmutableAgentAssigned.of(requestId, agentId, agentName);
    }
}
