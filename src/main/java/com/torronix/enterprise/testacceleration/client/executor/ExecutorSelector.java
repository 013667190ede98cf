/*
 * Declares how a request is checked against local and remote test executors and how executors are
 * chosen for it.
 */
package com.torronix.enterprise.testacceleration.client.executor;

import java.util.Optional;

import org.immutables.value.Value;

public interface ExecutorSelector extends AutoCloseable {
    ExecutorAvailability checkMatches(ExecutorsRequest executorsRequest);

    ExecutorSelection select(ExecutorsRequest executorsRequest, ExecutorListener executorListener, ExecutorProvider.ProviderListener providerListener);

    @Override
    void close();

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    @Value.Immutable
    interface ExecutorAvailability {
        boolean hasMatchingLocalExecutors();

        /**
         * An empty value means there is no remote result, and isAvailable throws
         * IllegalStateException if it is empty and no local executors match.
         */
        Optional<Boolean> hasMatchingRemoteExecutors();

        default boolean isAvailable() {
            return hasMatchingLocalExecutors() || hasMatchingRemoteExecutors().orElseThrow(IllegalStateException::new);
        }

        static ExecutorAvailability of(boolean hasMatchingLocalExecutors, Optional<Boolean> hasMatchingRemoteExecutors) {
            return ImmutableExecutorAvailability.of(hasMatchingLocalExecutors, hasMatchingRemoteExecutors);
        }
    }
}
