/*
 * Decides whether remote executors can serve a request and builds them, after waiting for the
 * broker connection that the request's source supplies. Both entry points cap the executor count
 * with resolveMaxExecutors and skip all connection work when the cap is below one. They then run
 * their action through withConnection, which turns a connection wait timeout into an empty result.
 * hasMatchingExecutors asks the agent estimator over the connection's channel, while
 * createExecutor assembles a RemoteTestExecutor with a starter, a caching workspace provider and a
 * new input files provider. The input files provider manager is shared by every created executor,
 * listens to broker connection events, and is closed by close.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.connector.AuthenticationRejectedException;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnection;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionListenerRegistry;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionSource;
import com.torronix.enterprise.testacceleration.client.connector.ClientRejectedException;
import com.torronix.enterprise.testacceleration.client.connector.ServerOptions;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorListener;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorProvider;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorsRequest;
import com.torronix.enterprise.testacceleration.client.executor.TestExecutor;
import com.torronix.enterprise.testacceleration.client.executor.TimeoutExceededException;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ThrowableMessage;
import com.torronix.enterprise.concurrent.Futures;

import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

public class RemoteExecutorFactory implements ExecutorProvider {

    private final BrokerConnectionListenerRegistry brokerConnectionRegistry;
    private final FileHasher fileHasher;
    private final Clock clock;
    private final InputFilesProviderManager inputFilesProviderManager;
    private final AgentEstimator agentEstimator;
    private final ServerOptions serverOptions;
    private final ThrowableMessage.Factory throwableFactory;

    public RemoteExecutorFactory(
        BrokerConnectionListenerRegistry brokerConnectionListenerRegistry,
        FileHasher fileHasher,
        FileUploader fileUploader,
        Clock clock,
        Duration estimationTimeout,
        ServerOptions serverOptions,
        ThrowableMessage.Factory throwableFactory
    ) {
        // Builds the uploader-backed input files manager and the estimator from the given parts,
        // then delegates to the full constructor.
        this(
            brokerConnectionListenerRegistry,
            fileHasher,
            clock,
            new InputFilesProviderManager(new InputFilesUploader(fileUploader, clock)),
            new AgentEstimator(estimationTimeout),
            serverOptions,
            throwableFactory
        );
    }

    RemoteExecutorFactory(
        BrokerConnectionListenerRegistry brokerConnectionListenerRegistry,
        FileHasher fileHasher,
        Clock clock,
        InputFilesProviderManager inputFilesProviderManager,
        AgentEstimator agentEstimator,
        ServerOptions serverOptions,
        ThrowableMessage.Factory throwableFactory
    ) {
        this.brokerConnectionRegistry = brokerConnectionListenerRegistry;
        this.fileHasher = fileHasher;
        this.clock = clock;
        this.inputFilesProviderManager = inputFilesProviderManager;
        this.agentEstimator = agentEstimator;
        this.serverOptions = serverOptions;
        this.throwableFactory = throwableFactory;
        // Registered here, so the manager receives broker connection events for the factory's
        // whole life, before any executor is created.
        brokerConnectionListenerRegistry.addListener(inputFilesProviderManager);
    }

    @Override
    public boolean hasMatchingExecutors(ExecutorsRequest request) {
        int maxExecutors = resolveMaxExecutors(request);
        // A cap of zero or less returns false without touching the connection; an empty estimate
        // or a connection wait timeout also yields false.
        return maxExecutors > 0 && withConnection(request, connection -> estimateExecutors(request, maxExecutors, connection)).orElse(false);
    }

    private Optional<Boolean> estimateExecutors(ExecutorsRequest request, int maxExecutors, BrokerConnection connection) {
        return agentEstimator.estimate(request, maxExecutors, connection.getChannel());
    }

    @Override
    public TestExecutor createExecutor(ExecutorsRequest request, ExecutorListener executorListener, ProviderListener providerListener) {
        int maxExecutors = resolveMaxExecutors(request);
        // With a cap below one or a timed-out connection wait the caller gets TestExecutor.NONE
        // rather than null or an exception.
        return (maxExecutors < 1
            ? Optional.<TestExecutor>empty()
            : withConnection(request, connection -> startExecutor(request, executorListener, providerListener, maxExecutors))
        ).orElse(TestExecutor.NONE);
    }

    /**
     * The request's limit, when present, caps the requested count: requested 10 with limit 4 gives
     * 4, requested 3 with limit 8 gives 3, and a null limit leaves 10 as 10. Zero or negative
     * results make both callers return their empty answer.
     */
    private static int resolveMaxExecutors(ExecutorsRequest request) {
        int requested = request.getRequestedExecutors();
        return Optional.ofNullable(request.getExecutorsLimit())
            .map(limit -> Math.min(limit, requested))
            .orElse(requested);
    }

    /**
     * The connection passed in by withConnection is not used here; createExecutor only needs the
     * wait for it to succeed.
     */
    private Optional<TestExecutor> startExecutor(ExecutorsRequest request, ExecutorListener executorListener, ProviderListener providerListener, int maxExecutors) {
        return Optional.<TestExecutor>of(
            new RemoteTestExecutor(
                brokerConnectionRegistry,
                inputFilesProviderManager.createInputFilesProvider(),
                request,
                maxExecutors,
                new RemoteExecutorStarter(
                    clock,
                    throwableFactory,
                    new CachingWorkspaceProvider(new WorkspaceProvider(request, fileHasher, executorListener)),
                    executorListener,
                    providerListener
                ),
                executorListener,
                providerListener
            )
        );
    }

    private <T> Optional<T> withConnection(ExecutorsRequest request, Function<BrokerConnection, Optional<T>> action) {
        try {
            return action.apply(
                awaitConnection(
                    Objects.requireNonNull(request.getBrokerConnectionSource(), "No broker connection source provided"),
                    request.getConnectionWaitTimeout()
                )
            );
        } catch (TimeoutException ignore) {
            // A connection wait that runs out means no executors are available, not an error.
            return Optional.empty();
        } catch (AuthenticationRejectedException | ClientRejectedException | TimeoutExceededException e) {
            // Rethrown unwrapped so callers can tell rejected authentication, a rejected client
            // and an exceeded timeout apart by type.
            throw e;
        } catch (Exception e) {
            // Catches everything else, including the NullPointerException from requireNonNull when
            // no connection source was provided, and adds the server URL to the message.
            throw new RuntimeException("Unable to connect to Gradle Enterprise server at " + serverOptions.getServerUrl(), e);
        }
    }

    private static BrokerConnection awaitConnection(BrokerConnectionSource connectionSource, Duration waitTimeout) throws Exception {
        try {
            // Waits at most the given timeout, truncated to whole milliseconds, e.g. 1.5 seconds
            // becomes 1500 ms.
            return connectionSource.getConnection().get(waitTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Unwrapping lets withConnection match the failure by its real type instead of seeing
            // ExecutionException.
            throw Futures.unwrapException(e);
        }
    }

    @Override
    public void close() {
        // Closes the shared manager, which every executor created by this factory took its input
        // files provider from.
        inputFilesProviderManager.close();
    }

}
