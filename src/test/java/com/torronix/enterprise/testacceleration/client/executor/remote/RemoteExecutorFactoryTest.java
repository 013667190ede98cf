/*
 * Drives RemoteExecutorFactory against a StandInBroker and a file store in a temporary folder,
 * checking estimates, connection handling, error wrapping, executor creation and release. The
 * shared BrokerConnectionListenerRegistry plays two roles: tests call connected and disconnected
 * on it to simulate the broker link, and they pass it as the connection source of each request.
 * Uploads are recorded before they reach the store, and start failures and registry events are
 * collected in lists. Broker messages are read back after awaitIdle so that asynchronous sends
 * have arrived.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.concurrent.Futures;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnection;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionListenerRegistry;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionSource;
import com.torronix.enterprise.testacceleration.client.connector.ClientRejectedException;
import com.torronix.enterprise.testacceleration.client.connector.ServerOptions;
import com.torronix.enterprise.testacceleration.client.executor.ImmutableExecutorsRequest;
import com.torronix.enterprise.testacceleration.client.executor.TestExecutor;
import com.torronix.enterprise.testacceleration.client.executor.TimeoutExceededException;
import com.torronix.enterprise.testacceleration.client.executor.WorkspaceOptions;
import com.torronix.enterprise.testacceleration.client.request.ExecutorsRequestId;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.AbortAcquire;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.AcquireAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ClientMessage;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.EstimateAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ReleaseAgent;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ReleaseAgents;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketChannel;
import com.torronix.enterprise.testdistribution.common.hash.HashCode;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ThrowableMessage;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInBroker;
import stubs.StandInFileStore;

class RemoteExecutorFactoryTest {

    @TempDir
    Path temp;

    private final BrokerConnectionListenerRegistry registry = new BrokerConnectionListenerRegistry();
    /**
     * Three agents with their capability tags: os=linux matches linux-1 and linux-2, os=windows
     * matches only windows-1, and os=mac matches none.
     */
    private final StandInBroker broker = new StandInBroker(registry, Map.of(
        "linux-1", Set.of("os=linux"), "linux-2", Set.of("os=linux", "jdk=17"), "windows-1", Set.of("os=windows")));
    private final List<ThrowableMessage> startFailures = new ArrayList<>();
    /**
     * Every file handed to the uploader, counted to see when the worker jar is uploaded again.
     */
    private final List<Path> uploads = new ArrayList<>();
    /**
     * Pre-incremented in request(), so each request gets a distinct id starting at 1.
     */
    private int nextRequestId;
    private final RecordingExecutorListener listener = new RecordingExecutorListener();

    private RemoteExecutorFactory factory(FileHasher fileHasher) {
        StandInFileStore store = new StandInFileStore(temp.resolve("store"));
        // Records the path before delegating to the store, so the upload count does not depend on
        // the store's result.
        return new RemoteExecutorFactory(registry, fileHasher, file -> {
            uploads.add(file);
            return store.upload(file);
        }, Clock.systemUTC(), Duration.ofMillis(200), ServerOptions.of(URI.create("https://broker.test:8443")), new ThrowableMessage.Factory());
    }

    private ImmutableExecutorsRequest request(String requirement, int requestedExecutors, BrokerConnectionSource source) throws IOException {
        // Rewrites the same worker.jar on each call, so every request points at identical content.
        Path workerJar = Files.writeString(temp.resolve("worker.jar"), "worker");
        return ImmutableExecutorsRequest.builder()
            .maxLocalExecutors(0)
            .estimationTimeout(Duration.ofSeconds(1))
            .isRemoteExecutionPreferred(true)
            .requestedExecutors(requestedExecutors)
            .brokerConnectionSource(source)
            .connectionWaitTimeout(Duration.ofMillis(50))
            .requestId(ExecutorsRequestId.of("session", ++nextRequestId))
            .addBuildRequirements(BuildRequirement.of(requirement))
            .workspaceOptions(WorkspaceOptions.of(List.of(WorkspaceOptions.Root.of("project", temp)), List.of(workerJar), List.of(), List.of()))
            .workerJar(workerJar)
            .build();
    }

    private List<Class<?>> receivedTypes() {
        broker.awaitIdle();
        // Maps each message to the first interface its class implements, so the list can be
        // compared with AcquireAgents.class and the other message types rather than their concrete
        // classes.
        return broker.received().stream().<Class<?>>map(message -> message.getClass().getInterfaces()[0]).toList();
    }

    @Test
    void asksTheBrokerWhetherExecutorsMatch() throws Exception {
        registry.connected(broker);
        RemoteExecutorFactory factory = factory(new FileHasher());

        // Eight executors are requested but limited to three, and the EstimateAgents message
        // carries 3, so the limit wins over the requested count.
        assertTrue(factory.hasMatchingExecutors(request("os=linux", 8, registry).withExecutorsLimit(3)));
        // No stub agent has os=mac, so the estimate is false; the requirement set travels
        // unchanged in the message.
        assertFalse(factory.hasMatchingExecutors(request("os=mac", 2, registry)));
        assertEquals(3, ((EstimateAgents) broker.received().get(0)).maxAgents());
        assertEquals(Set.of("os=mac"), ((EstimateAgents) broker.received().get(1)).requirements());
    }

    @Test
    void noConnectionIsAwaitedBelowOneExecutorAndAWaitTimeoutGivesNothing() throws Exception {
        RemoteExecutorFactory factory = factory(new FileHasher());
        // Fails the test if the factory ever asks this source for a connection.
        BrokerConnectionSource mustNotBeAsked = () -> {
            throw new AssertionError("connection awaited");
        };
        // A limit of zero here, and zero requested executors below, both return at once without
        // touching the source.
        assertFalse(factory.hasMatchingExecutors(request("os=linux", 4, mustNotBeAsked).withExecutorsLimit(0)));
        assertSame(TestExecutor.NONE, factory.createExecutor(request("os=linux", 0, mustNotBeAsked), listener, (agentId, failure) -> { }));

        // The registry was never told of a connection in this test, so the 50 ms connection wait
        // runs out and both calls give nothing, with no message sent.
        assertFalse(factory.hasMatchingExecutors(request("os=linux", 1, registry)));
        assertSame(TestExecutor.NONE, factory.createExecutor(request("os=linux", 1, registry), listener, (agentId, failure) -> { }));
        assertTrue(broker.received().isEmpty());
    }

    @Test
    void rejectionsPassThroughAndOtherFailuresNameTheServer() throws Exception {
        RemoteExecutorFactory factory = factory(new FileHasher());
        ClientRejectedException rejected = new ClientRejectedException("client too old");
        // A rejection reaches the caller as the very same exception instance.
        assertSame(rejected, assertThrows(ClientRejectedException.class, () -> factory.hasMatchingExecutors(request("os=linux", 1, () -> Futures.failedFuture(rejected)))));

        IOException unreachable = new IOException("unreachable");
        // Any other connection failure is wrapped in a RuntimeException whose message ends with
        // the configured server URI and whose cause is the original.
        RuntimeException wrapped = assertThrows(RuntimeException.class, () -> factory.hasMatchingExecutors(request("os=linux", 1, () -> Futures.failedFuture(unreachable))));
        assertTrue(wrapped.getMessage().endsWith(" server at https://broker.test:8443"));
        assertSame(unreachable, wrapped.getCause());
    }

    @Test
    void estimateWithoutAnswerInTimeExceedsTheTimeoutAndAFailedAnswerMatchesNothing() throws Exception {
        RemoteExecutorFactory factory = factory(new FileHasher());
        // The answer future never completes, so the one-second estimation timeout ends in
        // TimeoutExceededException.
        assertThrows(TimeoutExceededException.class, () -> factory.hasMatchingExecutors(request("os=linux", 1, connectionAnswering(CompletableFuture::new))));
        // A future that completes exceptionally is read as no matching executors rather than being
        // thrown.
        assertFalse(factory.hasMatchingExecutors(request("os=linux", 1, connectionAnswering(() -> Futures.failedFuture(new IOException("connection closed"))))));
    }

    private static BrokerConnectionSource connectionAnswering(Supplier<CompletableFuture<Boolean>> answer) {
        // A channel that drops sent messages and answers each request with a fresh future from the
        // supplier.
        WebSocketChannel<ClientMessage> channel = new WebSocketChannel<ClientMessage>() {
            @Override
            public void send(ClientMessage message) {
            }

            @Override
            public CompletableFuture<Boolean> request(ClientMessage message) {
                return answer.get();
            }
        };
        BrokerConnection connection = () -> channel;
        // The connection is available at once, so only the answer future decides the outcome.
        return () -> CompletableFuture.completedFuture(connection);
    }

    @Test
    void createsAnExecutorOnEachAssignedAgentAndReleasesThemOnClose() throws Exception {
        registry.connected(broker);
        AtomicInteger hashed = new AtomicInteger();
        // Counts hash calls while still hashing for real.
        RemoteExecutorFactory factory = factory(new FileHasher() {
            @Override
            public HashCode hash(Path path) {
                hashed.incrementAndGet();
                return super.hash(path);
            }
        });

        // Three executors are requested, yet only linux-1 and linux-2 match os=linux, so two
        // registrations are heard.
        TestExecutor executor = factory.createExecutor(request("os=linux", 3, registry), listener, (agentId, failure) -> startFailures.add(failure));
        broker.awaitIdle();
        assertEquals(List.of("+linux-1", "+linux-2"), listener.events);
        // The file is hashed once for the whole creation; the acquire message names the jar by its
        // hash, and the store holds a file under that name.
        assertEquals(1, hashed.get());
        AcquireAgents acquire = (AcquireAgents) broker.received().get(0);
        assertEquals(3, acquire.maxAgents());
        assertTrue(Files.exists(temp.resolve("store").resolve(acquire.workerJarHash().toString())));

        // Closing the executor sends AbortAcquire and closing the factory sends ReleaseAgents. The
        // events are compared as a set, ignoring the order of the removals.
        executor.close();
        factory.close();
        assertEquals(List.of(AcquireAgents.class, AbortAcquire.class, ReleaseAgents.class), receivedTypes());
        assertEquals(Set.of("+linux-1", "+linux-2", "-linux-1", "-linux-2"), Set.copyOf(listener.events));
        assertTrue(startFailures.isEmpty());
    }

    @Test
    void disconnectUnregistersAndTheNextConnectionAcquiresAndUploadsAgain() throws Exception {
        registry.connected(broker);
        RemoteExecutorFactory factory = factory(new FileHasher());
        factory.createExecutor(request("os=linux", 1, registry), listener, (agentId, failure) -> { });
        factory.createExecutor(request("os=windows", 1, registry), listener, (agentId, failure) -> { });
        broker.awaitIdle();
        // Two sessions with the same worker jar content on one connection cause a single upload.
        assertEquals(1, uploads.size());

        // Dropping the connection unregisters both executors, in the order they were registered.
        registry.disconnected();
        assertEquals(List.of("+linux-1", "+windows-1", "-linux-1", "-windows-1"), listener.events);
        registry.connected(broker);
        // After reconnecting, three more AcquireAgents follow, for five in all. Only linux-2 is
        // registered, and the worker jar is uploaded a second time.
        factory.createExecutor(request("os=mac", 1, registry), listener, (agentId, failure) -> { });

        assertEquals(List.of(AcquireAgents.class, AcquireAgents.class, AcquireAgents.class, AcquireAgents.class, AcquireAgents.class), receivedTypes());
        assertEquals(List.of("+linux-1", "+windows-1", "-linux-1", "-windows-1", "+linux-2"), listener.events);
        assertEquals(2, uploads.size());
    }

    @Test
    void failedStartIsReportedAndTheAgentReleasedForcibly() throws Exception {
        registry.connected(broker);
        // Hashing the worker jar fails, so the start fails after AcquireAgents has been sent.
        RemoteExecutorFactory factory = factory(new FileHasher() {
            @Override
            public HashCode hash(Path path) {
                throw new IllegalStateException("cannot read " + path.getFileName());
            }
        });

        factory.createExecutor(request("os=windows", 1, registry), listener, (agentId, failure) -> startFailures.add(failure));

        // The failure reaches the callback as a ThrowableMessage with the original class name and
        // message. The agent is released with forced set, and no executor is ever registered.
        assertEquals(List.of(AcquireAgents.class, ReleaseAgent.class), receivedTypes());
        assertTrue(((ReleaseAgent) broker.received().get(1)).forced());
        assertEquals(1, startFailures.size());
        assertEquals(IllegalStateException.class.getName(), startFailures.get(0).getClassName());
        assertEquals("cannot read worker.jar", startFailures.get(0).getMessage());
        assertTrue(listener.events.isEmpty());
    }
}
