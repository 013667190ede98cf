/*
 * Tracks one request's agent acquisition with the broker as a three-state machine, and fetches a
 * fresh channel from the supplier for each message it sends. acquire sends the acquire request
 * only from INITIAL and moves to ACQUIRED; releaseAgent and abort send only while ACQUIRED.
 * release sends a release-all only if ACQUIRED and then always ends in RELEASED. reset returns
 * ACQUIRED to INITIAL so a later acquire sends again, while no method leaves RELEASED. Every
 * method synchronizes on the instance, so a state check and its send are never interleaved with
 * another call.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.executor.ExecutorsRequest;
import com.torronix.enterprise.testacceleration.client.request.ExecutorsRequestId;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.AbortAcquire;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.AcquireAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ClientMessage;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ReleaseAgent;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ReleaseAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.common.RequestId;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketChannel;
import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class ExecutorSession {

    private final ExecutorsRequest request;
    private final int maxExecutors;
    private final HashCode workerJarHash;
    private final Supplier<WebSocketChannel<ClientMessage>> channelSupplier;
    /**
     * Read and written only inside synchronized methods, which hold the lock on this instance.
     */
    @GuardedBy("this")
    private State state = State.INITIAL;

    ExecutorSession(
        ExecutorsRequest request,
        int maxExecutors,
        HashCode workerJarHash,
        Supplier<WebSocketChannel<ClientMessage>> channelSupplier
    ) {
        this.request = request;
        this.maxExecutors = maxExecutors;
        this.workerJarHash = workerJarHash;
        this.channelSupplier = channelSupplier;
    }

    /**
     * From ACQUIRED or RELEASED this does nothing, so repeated calls send at most one acquire per
     * reset cycle.
     */
    synchronized void acquire() {
        if (state == State.INITIAL) {
            ExecutorsRequestId requestId = request.getRequestId();
            // Build requirements go out as strings in a LinkedHashSet, which keeps their
            // first-seen order and drops duplicates, e.g. [a, b, a] becomes [a, b].
            channelSupplier.get().send(
                AcquireAgents.create(
                    RequestId.of(requestId.getSessionId(), requestId.getId()),
                    maxExecutors,
                    request.getBuildRequirements().stream()
                        .map(BuildRequirement::toString)
                        .collect(Collectors.toCollection(LinkedHashSet::new)),
                    workerJarHash
                )
            );
            // The state changes only after send returns, so if send throws the session stays
            // INITIAL and acquire can be called again.
            state = State.ACQUIRED;
        }
    }

    synchronized void releaseAgent(UUID agentId, boolean forced) {
        if (state == State.ACQUIRED) {
            channelSupplier.get().send(ReleaseAgent.create(request.getRequestId().getId(), agentId, forced));
        }
    }

    synchronized void abort() {
        if (state == State.ACQUIRED) {
            channelSupplier.get().send(AbortAcquire.create(request.getRequestId().getId()));
        }
    }

    synchronized void release() {
        if (state == State.ACQUIRED) {
            channelSupplier.get().send(ReleaseAgents.create(request.getRequestId().getId()));
        }
        // Set even when nothing was sent, so a release before any acquire still blocks all later
        // acquires.
        state = State.RELEASED;
    }

    synchronized void reset() {
        if (state == State.ACQUIRED) {
            // INITIAL and RELEASED are left unchanged, so a released session cannot be reopened.
            state = State.INITIAL;
        }
    }

    private enum State {
        INITIAL,
        ACQUIRED,
        RELEASED
    }
}
