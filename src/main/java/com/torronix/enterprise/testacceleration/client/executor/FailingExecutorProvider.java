/*
 * Provider that reports no matching executors and hands out a no-op executor, but both methods
 * throw the configured exception whenever the request allows fewer than one local executor. The
 * two factories differ only in the message they pass to the caller's exception factory.
 */
package com.torronix.enterprise.testacceleration.client.executor;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An ExecutorProvider that never provides usable executors and fails
 * if local executors have been disabled.
 */
public class FailingExecutorProvider implements ExecutorProvider {

    /**
     * Each failed check calls this afresh, so the exception factory is applied again for every
     * throw.
     */
    private final Supplier<RuntimeException> exceptionSupplier;

    public static FailingExecutorProvider offlineFailure(Function<String, RuntimeException> exceptionFactory) {
        return new FailingExecutorProvider(() -> exceptionFactory.apply("This build is running in offline mode but local executors have been disabled. " +
            "Try setting maxLocalExecutors > 0 when running in offline mode."));
    }

    public static FailingExecutorProvider remoteUnavailable(Function<String, RuntimeException> exceptionFactory) {
        return new FailingExecutorProvider(() -> exceptionFactory.apply("Remote executors cannot be used as no Gradle Enterprise server is configured. " +
            "Try setting maxLocalExecutors > 0."));
    }

    private FailingExecutorProvider(Supplier<RuntimeException> exceptionSupplier) {
        this.exceptionSupplier = exceptionSupplier;
    }

    @Override
    public boolean hasMatchingExecutors(ExecutorsRequest executorsRequest) {
        requireLocalExecutors(executorsRequest);
        return false;
    }

    @Override
    public TestExecutor createExecutor(ExecutorsRequest executorsRequest, ExecutorListener executorListener, ProviderListener providerListener) {
        requireLocalExecutors(executorsRequest);
        return TestExecutor.NO_OP;
    }

    @Override
    public void close() {
    }

    private void requireLocalExecutors(ExecutorsRequest executorsRequest) {
        // Example: maxLocalExecutors 0 throws, while 1 or more lets the call return false or
        // TestExecutor.NO_OP.
        if (executorsRequest.maxLocalExecutors() < 1) {
            throw exceptionSupplier.get();
        }
    }
}
