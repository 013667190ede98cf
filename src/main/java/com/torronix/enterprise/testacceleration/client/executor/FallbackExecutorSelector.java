/*
 * Chooses between a local and a remote executor provider and closes both. checkMatches queries the
 * remote provider only when local has no match. select pairs a primary executor with a second one,
 * and puts remote first only when the request prefers remote and the remote provider has matching
 * executors.
 */
package com.torronix.enterprise.testacceleration.client.executor;

import com.torronix.enterprise.common.io.CloseUtils;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackExecutorSelector implements ExecutorSelector {

    private static final Logger logger = LoggerFactory.getLogger(FallbackExecutorSelector.class);

    private final ExecutorProvider localProvider;
    private final ExecutorProvider remoteProvider;

    public FallbackExecutorSelector(ExecutorProvider localTestExecutorProvider, ExecutorProvider remoteTestExecutorProvider) {
        this.localProvider = localTestExecutorProvider;
        this.remoteProvider = remoteTestExecutorProvider;
    }

    @Override
    public ExecutorAvailability checkMatches(ExecutorsRequest executorsRequest) {
        boolean hasMatchingLocal = localProvider.hasMatchingExecutors(executorsRequest);
        // An empty remote result means local matched; isAvailable reads the Optional only when
        // local does not match.
        Optional<Boolean> hasMatchingRemote = hasMatchingLocal ? Optional.empty() : Optional.of(remoteProvider.hasMatchingExecutors(executorsRequest));
        return ExecutorAvailability.of(hasMatchingLocal, hasMatchingRemote);
    }

    @Override
    public ExecutorSelection select(ExecutorsRequest executorsRequest, ExecutorListener executorListener, ExecutorProvider.ProviderListener providerListener) {
        Supplier<TestExecutor> local = () -> localProvider.createExecutor(executorsRequest, executorListener, providerListener);
        // The remote executor is created before any branch is taken, so it exists even in the
        // branches that pass NO_OP instead.
        TestExecutor remote = remoteProvider.createExecutor(executorsRequest, executorListener, providerListener);

        if (executorsRequest.isRemoteExecutionPreferred()) {
            try {
                if (remoteProvider.hasMatchingExecutors(executorsRequest)) {
                    // Local is passed as the supplier, so it is not created at this point.
                    return new ExecutorSelection(remote, local);
                } else {
                    logger.info("isRemoteExecutionPreferred = true but no matching remote executors found, falling back to local executors.");
                    return new ExecutorSelection(local.get(), TestExecutor.NO_OP);
                }
            } catch (TimeoutExceededException e) {
                logger.warn("Failed to check for remote executors in time, falling back to local executors.");
                return new ExecutorSelection(local.get(), TestExecutor.NO_OP);
            }
        } else {
            return new ExecutorSelection(local.get(), remote);
        }
    }

    @Override
    public void close() {
        CloseUtils.closeAll(localProvider, remoteProvider);
    }
}
