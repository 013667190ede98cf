/*
 * Ties one executors request to the broker connection through an ExecutorSession. On connect it
 * keeps the channel and starts acquiring agents. On each assignment for this request it starts an
 * executor and registers it. On disconnect or close it resets or releases the session and
 * unregisters every executor. The worker jar is provided while the object is built, before it
 * listens for connections.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.connector.BrokerConnection;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionListener;
import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionListenerRegistry;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorListener;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorProvider.ProviderListener;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorsRequest;
import com.torronix.enterprise.testacceleration.client.executor.TestExecutor;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ClientMessage;
import com.torronix.enterprise.testdistribution.broker.protocol.messages.server.AgentAssigned;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketChannel;
import com.torronix.nullability.Nullable;

import java.util.Optional;

/**
 * Acquires agents for one request while connected, and starts and registers an executor on each
 * agent the broker assigns to it.
 */
class RemoteTestExecutor implements TestExecutor, BrokerConnectionListener {

    private final BrokerConnectionListenerRegistry brokerConnectionRegistry;
    private final ExecutorsRequest request;
    private final RemoteExecutorStarter starter;
    private final ExecutorRegistry executors;
    private final ExecutorSession session;
    /**
     * Written in connected and read by the session through the supplier built in the constructor,
     * possibly on another thread.
     */
    @Nullable
    private volatile WebSocketChannel<ClientMessage> channel;

    /**
     * The provider listener hears of failed starts through the starter.
     */
    RemoteTestExecutor(
        BrokerConnectionListenerRegistry brokerConnectionRegistry,
        InputFilesProvider inputFilesProvider,
        ExecutorsRequest request,
        int maxExecutors,
        RemoteExecutorStarter starter,
        ExecutorListener executorListener,
        ProviderListener providerListener
    ) {
        this.brokerConnectionRegistry = brokerConnectionRegistry;
        this.request = request;
        this.starter = starter;
        this.executors = new ExecutorRegistry(executorListener);
        // Providing the worker jar here blocks until its hash is known. The session must exist
        // before addListener below, which may call connected at once and use it.
        this.session = new ExecutorSession(
            request,
            maxExecutors,
            inputFilesProvider.provide(request.getWorkerJar()),
            () -> channel
        );
        // Told of the connection at once when it is already there.
        brokerConnectionRegistry.addListener(this);
    }

    @Override
    public void connected(BrokerConnection connection) {
        // Set before acquire, so the session's supplier already returns this connection's channel.
        channel = connection.getChannel();
        session.acquire();
    }

    @Override
    public void disconnected() {
        // Any acquisition in progress is dropped, and executors started over the lost connection
        // are unregistered.
        session.reset();
        unregisterAll();
    }

    @Override
    public void agentAssigned(AgentAssigned agentAssigned) {
        // Every listener hears every assignment; only one whose request id equals this request's
        // number, such as 1 in the example, is handled here.
        if (agentAssigned.requestId() == request.getRequestId().getId()) {
            Optional<RemoteExecutor> executor = starter.start(agentAssigned.agentId(), agentAssigned.agentName());
            if (executor.isPresent()) {
                executors.register(executor.get());
            } else {
                // A failed start hands the agent back through the session instead of keeping it
                // assigned.
                session.releaseAgent(agentAssigned.agentId(), true);
            }
        }
    }

    @Override
    public void close() {
        // Removed first, so no later connection or assignment event reaches an executor that is
        // closing.
        brokerConnectionRegistry.removeListener(this);
        session.abort();
        session.release();
        unregisterAll();
    }

    private void unregisterAll() {
        // Each executor is unregistered by its agent id.
        for (RemoteExecutor executor : executors) {
            executors.unregister(executor.getAgentId());
        }
    }
}
