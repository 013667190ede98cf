/*
 * Parses the command-line arguments as build requirements and sets up a broker with three agents.
 * It reports that broker as connected to a registry, then asks a selector for executors matching
 * those requirements. The selector is a retrying one around a fallback selector built from an
 * offline-failure provider and the remote executor factory. It prints whether agents match, waits
 * for the broker to settle and closes the primary executor. After closing the selector it lists
 * every message the broker received.
 */
package example;

import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionListenerRegistry;
import com.torronix.enterprise.testacceleration.client.connector.ServerOptions;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorListener;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorSelection;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorSelector;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorsRequest;
import com.torronix.enterprise.testacceleration.client.executor.FailingExecutorProvider;
import com.torronix.enterprise.testacceleration.client.executor.FallbackExecutorSelector;
import com.torronix.enterprise.testacceleration.client.executor.ImmutableExecutorsRequest;
import com.torronix.enterprise.testacceleration.client.executor.RetryingExecutorSelector;
import com.torronix.enterprise.testacceleration.client.executor.WorkspaceOptions;
import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;
import com.torronix.enterprise.testacceleration.client.executor.remote.RemoteExecutorFactory;
import com.torronix.enterprise.testacceleration.client.request.ExecutorsRequestId;
import com.torronix.enterprise.testdistribution.broker.protocol.model.BuildRequirement;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ThrowableMessage;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.StandInBroker;
import stubs.StandInFileStore;

/**
 * Selects executors for the build requirements given as arguments, for example "os=linux jdk=17",
 * from a stand-in broker with three agents.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Each argument becomes one requirement, so "os=linux jdk=17" gives two, and no arguments
        // give an empty list.
        List<BuildRequirement> requirements = Arrays.stream(args).map(BuildRequirement::of).collect(Collectors.toList());
        BrokerConnectionListenerRegistry registry = new BrokerConnectionListenerRegistry();
        // Each agent name maps to its capability strings; for the arguments "os=linux jdk=17",
        // only agent-1's set holds both strings.
        StandInBroker broker = new StandInBroker(registry, Map.of(
            "agent-1", Set.of("os=linux", "jdk=17"),
            "agent-2", Set.of("os=linux", "jdk=11"),
            "agent-3", Set.of("os=windows", "jdk=17")
        ));
        // A three-byte temporary file serves as the worker jar and as the workspace's only input
        // file.
        Path workerJar = Files.write(Files.createTempFile("worker", ".jar"), new byte[]{1, 2, 3});
        // The factory gets the same registry as the broker, so it hears the connection events
        // reported below.
        RemoteExecutorFactory remote = new RemoteExecutorFactory(registry, new FileHasher(), new StandInFileStore(Files.createTempDirectory("file-store")),
            Clock.systemUTC(), Duration.ofSeconds(5), ServerOptions.of(URI.create("http://localhost:8080")), new ThrowableMessage.Factory());
        // Reported before selecting, so the registry's connection future is already complete and
        // any listener added later is told of the connection at once.
        registry.connected(broker);

        // Asks for 2 executors, at most 1 of them local, with remote preferred and a 1-second
        // estimation timeout; the request id's number 1 is what agent assignments are matched
        // against.
        ExecutorsRequest request = ImmutableExecutorsRequest.builder()
            .maxLocalExecutors(1)
            .estimationTimeout(Duration.ofSeconds(1))
            .isRemoteExecutionPreferred(true)
            .requestedExecutors(2)
            .brokerConnectionSource(registry)
            .connectionWaitTimeout(Duration.ofSeconds(5))
            .requestId(ExecutorsRequestId.of("example-session", 1))
            .buildRequirements(requirements)
            .workspaceOptions(WorkspaceOptions.of(List.of(), List.of(workerJar), List.of(), List.of()))
            .workerJar(workerJar)
            .build();
        // Prints each executor's descriptor as it registers and unregisters.
        ExecutorListener listener = new ExecutorListener() {
            @Override
            public void executorRegistered(String descriptor) {
                System.out.println("Executor registered: " + descriptor);
            }

            @Override
            public void executorUnregistered(String descriptor) {
                System.out.println("Executor unregistered: " + descriptor);
            }
        };

        // The try block closes the selector after the primary executor; 250 milliseconds is handed
        // to the retrying selector.
        try (ExecutorSelector selector = new RetryingExecutorSelector(
            new FallbackExecutorSelector(FailingExecutorProvider.offlineFailure(IllegalStateException::new), remote), Duration.ofMillis(250))) {
            // Prints the requirement list next to the selector's match answer.
            System.out.println("Requirements " + requirements + ": " + selector.checkMatches(request));
            // The third argument hears of failed executor starts and prints the agent id with the
            // failure.
            ExecutorSelection selection = selector.select(request, listener, (agentId, failure) -> System.out.println("Executor on " + agentId + " failed: " + failure));
            // Lets the broker finish handling the selection's messages before the primary executor
            // is closed.
            broker.awaitIdle();
            selection.getPrimary().close();
        }
        // Waits again so that messages caused by closing are in the received list too.
        broker.awaitIdle();
        System.out.println("Messages the broker received:");
        broker.received().forEach(message -> System.out.println("  " + message));
    }
}
