/*
 * Creates a RemoteExecutor for an agent the broker assigned, using the cached workspace, and times
 * the creation with the injected clock. Any unchecked failure, such as one from building the
 * workspace on first use, is logged and converted to a ThrowableMessage. That message goes to the
 * provider listener, and the start returns an empty result, which RemoteTestExecutor answers by
 * releasing the agent.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.duration.DurationFormatter;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorListener;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorProvider.ProviderListener;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ThrowableMessage;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoteExecutorStarter {

    private static final Logger logger = LoggerFactory.getLogger(RemoteExecutorStarter.class);

    private final Clock clock;
    private final ThrowableMessage.Factory throwableFactory;
    private final CachingWorkspaceProvider workspaceProvider;
    private final ProviderListener providerListener;

    /**
     * The executor listener hears of an executor once it is registered, not here.
     */
    RemoteExecutorStarter(
        Clock clock,
        ThrowableMessage.Factory throwableFactory,
        CachingWorkspaceProvider workspaceProvider,
        ExecutorListener executorListener,
        ProviderListener providerListener
    ) {
        this.clock = clock;
        this.throwableFactory = throwableFactory;
        this.workspaceProvider = workspaceProvider;
        this.providerListener = providerListener;
    }

    /**
     * Empty when the start failed; the failure is reported to the provider listener.
     */
    Optional<RemoteExecutor> start(UUID agentId, String agentName) {
        Instant start = clock.instant();
        try {
            // The first call builds the workspace and later calls reuse it; after a failed build,
            // the next assignment tries again.
            RemoteExecutor executor = new RemoteExecutor(agentId, agentName, workspaceProvider.get());
            logger.debug("Started executor on {} in {}", agentName, DurationFormatter.format(Duration.between(start, clock.instant())));
            return Optional.of(executor);
        } catch (RuntimeException e) {
            logger.warn("Failed to start executor on {}", agentName, e);
            // The failure is converted first, so the listener receives a ThrowableMessage instead
            // of the exception itself.
            providerListener.executorStartFailed(agentId, throwableFactory.create(e));
            return Optional.empty();
        }
    }
}
