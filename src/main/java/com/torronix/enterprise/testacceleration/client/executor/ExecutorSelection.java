package com.torronix.enterprise.testacceleration.client.executor;

import java.util.function.Supplier;

/**
 * The executor to use first, and the one to fall back to.
 */
public class ExecutorSelection {

    private final TestExecutor primary;
    private final Supplier<TestExecutor> fallback;

    /**
     * The fallback is created only when {@link #getFallback()} is called.
     */
    public ExecutorSelection(TestExecutor primary, Supplier<TestExecutor> fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    public ExecutorSelection(TestExecutor primary, TestExecutor fallback) {
        this(primary, () -> fallback);
    }

    public TestExecutor getPrimary() {
        return primary;
    }

    public TestExecutor getFallback() {
        return fallback.get();
    }
}
