/*
 * Wraps another selector and repeats its checkMatches until executors are available or the
 * request's estimation timeout runs out; select and close pass straight through.
 */
package com.torronix.enterprise.testacceleration.client.executor;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;
import dev.failsafe.RetryPolicyBuilder;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingExecutorSelector implements ExecutorSelector {

    private static final Logger logger = LoggerFactory.getLogger(RetryingExecutorSelector.class);

    private final ExecutorSelector delegate;
    private final Duration estimationRetryDelay;

    public RetryingExecutorSelector(ExecutorSelector delegate, Duration estimationRetryDelay) {
        this.delegate = delegate;
        this.estimationRetryDelay = estimationRetryDelay;
    }

    @Override
    public ExecutorAvailability checkMatches(ExecutorsRequest executorsRequest) {
        // Retries only on an unavailable result, and any thrown exception aborts at once. A
        // negative max retries leaves the count unlimited, so time alone bounds the retries.
        RetryPolicyBuilder<ExecutorAvailability> retryBuilder = RetryPolicy.<ExecutorAvailability>builder()
            .handleResultIf(executorAvailability -> !executorAvailability.isAvailable())
            .abortOn(Throwable.class)
            .withMaxRetries(-1)
            .onSuccess(completedEvent -> logger.debug("Has matching executors: {}", completedEvent.getResult().isAvailable()))
            .onRetry(retryEvent -> logger.debug("Retry {} to get matching executors", retryEvent.getAttemptCount()));

        Duration estimationTimeout = executorsRequest.estimationTimeout();

        // Example: a 10 s timeout with a 2 s delay retries every 2 s for up to 10 s in total,
        // while a timeout of 2 s or less makes a single attempt.
        if (estimationTimeout.compareTo(estimationRetryDelay) > 0) {
            retryBuilder.withMaxDuration(estimationTimeout);
            retryBuilder.withDelay(estimationRetryDelay);
        } else {
            retryBuilder.withMaxRetries(0);
        }

        return Failsafe.with(retryBuilder.build()).get(() -> delegate.checkMatches(executorsRequest));
    }

    @Override
    public ExecutorSelection select(ExecutorsRequest executorsRequest, ExecutorListener executorListener, ExecutorProvider.ProviderListener providerListener) {
        return delegate.select(executorsRequest, executorListener, providerListener);
    }

    @Override
    public void close() {
        delegate.close();
    }
}
