/*
 * Checks that an ExecutorSession sends each broker message only in the state that allows it, and
 * that ExecutorRegistry reports registrations and removals to its listener. Both session tests
 * record what the session sends through a StandInBroker and compare the message names in order.
 * The registry test reads the strings kept by RecordingExecutorListener.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionListenerRegistry;
import com.torronix.enterprise.testacceleration.client.executor.ImmutableExecutorsRequest;
import com.torronix.enterprise.testacceleration.client.executor.WorkspaceOptions;
import com.torronix.enterprise.testacceleration.client.request.ExecutorsRequestId;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ClientMessage;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketChannel;
import com.torronix.enterprise.testdistribution.common.hash.HashCode;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.Workspace;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import stubs.StandInBroker;

class ExecutorSessionTest {

    private final StandInBroker broker = new StandInBroker(new BrokerConnectionListenerRegistry(), Map.of());
    /**
     * Uses the same broker that sent() reads, so the second test's checks also see what its
     * failingOnce session sends on that broker.
     */
    private final ExecutorSession session = session(() -> broker);

    private static ExecutorSession session(Supplier<WebSocketChannel<ClientMessage>> channel) {
        // Zero local executors, zero timeouts and one requested executor; the channel supplier is
        // the only part the tests vary.
        return new ExecutorSession(ImmutableExecutorsRequest.builder()
            .maxLocalExecutors(0)
            .estimationTimeout(Duration.ZERO)
            .isRemoteExecutionPreferred(true)
            .requestedExecutors(1)
            .connectionWaitTimeout(Duration.ZERO)
            .requestId(ExecutorsRequestId.of("session", 3))
            .workspaceOptions(WorkspaceOptions.of(List.of(), List.of(), List.of(), List.of()))
            .workerJar(Paths.get("worker.jar"))
            .build(), 2, HashCode.fromBytes(new byte[]{1}), channel);
    }

    private List<String> sent() {
        // Strips the Immutable prefix from the concrete class names, so ImmutableAcquireAgents is
        // compared as AcquireAgents.
        return broker.received().stream().map(message -> message.getClass().getSimpleName().replace("Immutable", "")).toList();
    }

    @Test
    void acquiresOncePerInitialPhaseAndSendsTheRestOnlyWhileAcquired() {
        UUID agent = UUID.randomUUID();
        // Neither this call nor the abort sends anything, because no acquire has happened yet.
        session.releaseAgent(agent, false);
        session.abort();
        session.acquire();
        // A second acquire in the same phase sends nothing, so only one AcquireAgents goes out.
        session.acquire();
        session.releaseAgent(agent, true);
        // After reset, the next acquire sends AcquireAgents again.
        session.reset();
        session.acquire();
        session.abort();
        // Once release has sent ReleaseAgents, nothing is sent by the later reset, the acquires or
        // the second release.
        session.release();
        session.acquire();
        session.reset();
        session.acquire();
        session.release();

        assertEquals(List.of("AcquireAgents", "ReleaseAgent", "AcquireAgents", "AbortAcquire", "ReleaseAgents"), sent());
    }

    @Test
    void failedAcquireCanBeRepeatedAndReleaseWithoutAcquireIsFinal() {
        int[] calls = {0};
        // The supplier throws on its first call only, like a channel that is not yet connected.
        ExecutorSession failingOnce = session(() -> {
            if (calls[0]++ == 0) {
                throw new IllegalStateException("not connected");
            }
            return broker;
        });
        assertThrows(IllegalStateException.class, failingOnce::acquire);
        // The failed attempt did not use up the phase, so this retry sends the one AcquireAgents.
        failingOnce.acquire();
        assertEquals(List.of("AcquireAgents"), sent());

        // The other session on the same broker is released before any acquire, which blocks its
        // later acquire, so the list stays unchanged.
        session.release();
        session.acquire();
        assertEquals(List.of("AcquireAgents"), sent());
    }

    @Test
    void registryTellsOfFirstRegistrationAndRealRemovalOnly() {
        RecordingExecutorListener listener = new RecordingExecutorListener();
        ExecutorRegistry registry = new ExecutorRegistry(listener);
        UUID agent = UUID.randomUUID();
        Workspace workspace = Workspace.create(List.of(), List.of(), List.of(), List.of());
        RemoteExecutor replacement = new RemoteExecutor(agent, "agent-b", workspace);

        // Both registrations use the same agent id, and only the first is reported. Unregister
        // returns the replacement and reports its descriptor. The second unregister finds nothing,
        // returns null and reports nothing.
        registry.register(new RemoteExecutor(agent, "agent-a", workspace));
        registry.register(replacement);
        assertSame(replacement, registry.unregister(agent));
        assertNull(registry.unregister(agent));

        assertEquals(List.of("+agent-a", "-agent-b"), listener.events);
    }
}
