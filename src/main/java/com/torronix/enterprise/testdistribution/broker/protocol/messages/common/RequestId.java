/*
 * Identifies one broker request by session id and a number within that session.
 */
package com.torronix.enterprise.testdistribution.broker.protocol.messages.common;

import org.immutables.value.Value;

@Value.Immutable
public interface RequestId {

    String sessionId();

    int id();

    static RequestId of(String sessionId, int id) {
        return ImmutableRequestId.of(sessionId, id);
    }
}
