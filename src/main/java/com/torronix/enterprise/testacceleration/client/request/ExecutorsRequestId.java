package com.torronix.enterprise.testacceleration.client.request;

import org.immutables.value.Value;

/**
 * Names one executors request within a build session.
 */
@Value.Immutable
public interface ExecutorsRequestId {

    String getSessionId();

    int getId();

    static ExecutorsRequestId of(String sessionId, int id) {
        return ImmutableExecutorsRequestId.of(sessionId, id);
    }
}
