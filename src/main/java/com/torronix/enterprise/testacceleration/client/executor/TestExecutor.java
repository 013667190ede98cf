package com.torronix.enterprise.testacceleration.client.executor;

import java.io.Serializable;

public interface TestExecutor extends AutoCloseable {

    /**
     * Runs nothing, and closing it does nothing.
     */
    TestExecutor NO_OP = (TestExecutor & Serializable) () -> {
    };

    TestExecutor NONE = NO_OP;

    @Override
    void close();
}
