/*
 * Checks whether executors match a request and creates one executor for it. Failed starts are
 * reported per agent to a provider listener. Its close method throws no checked exception.
 */
package com.torronix.enterprise.testacceleration.client.executor;

import com.torronix.enterprise.testdistribution.launcher.protocol.message.ThrowableMessage;

import java.util.UUID;

public interface ExecutorProvider extends AutoCloseable {

    boolean hasMatchingExecutors(ExecutorsRequest executorsRequest);

    TestExecutor createExecutor(ExecutorsRequest executorsRequest, ExecutorListener executorListener, ProviderListener providerListener);

    @Override
    void close();

    interface ProviderListener {

        void executorStartFailed(UUID agentId, ThrowableMessage failure);
    }
}
