/*
 * Keeps the current broker connection as a future and passes connection, disconnection and
 * agent-assignment events to every added listener. The owner of the connection calls connected,
 * disconnected and agentAssigned. Consumers either add a listener or wait on getConnection. The
 * future is swapped under the object's lock, while listeners are called outside it.
 */
package com.torronix.enterprise.testacceleration.client.connector;

import com.torronix.enterprise.testdistribution.broker.protocol.messages.server.AgentAssigned;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Passes the broker connection's events to every listener. The code that owns the connection
 * reports them here.
 */
@ThreadSafe
public class BrokerConnectionListenerRegistry implements BrokerConnectionSource {

    /**
     * Copy-on-write, so each forEach walks a snapshot and listeners may add or remove themselves
     * while an event is delivered.
     */
    private final List<BrokerConnectionListener> listeners = new CopyOnWriteArrayList<>();
    @GuardedBy("this")
    private CompletableFuture<BrokerConnection> connection = new CompletableFuture<>();

    /**
     * A listener added while connected is told of the connection at once.
     */
    public void addListener(BrokerConnectionListener listener) {
        BrokerConnection current;
        synchronized (this) {
            listeners.add(listener);
            // Read under the same lock as the add: if connected has not yet completed the future,
            // its later forEach already sees this listener, so the listener cannot miss the
            // connection.
            current = connection.getNow(null);
        }
        if (current != null) {
            // Called outside the lock, so a listener's own work cannot block other callers of the
            // registry.
            listener.connected(current);
        }
    }

    public void removeListener(BrokerConnectionListener listener) {
        listeners.remove(listener);
    }

    public void connected(BrokerConnection brokerConnection) {
        synchronized (this) {
            // A done future cannot be completed again, so it is replaced, and callers of
            // getConnection from now on see the latest connection.
            if (connection.isDone()) {
                connection = new CompletableFuture<>();
            }
            connection.complete(brokerConnection);
        }
        listeners.forEach(listener -> listener.connected(brokerConnection));
    }

    /**
     * A later {@link #getConnection()} waits for the next connection.
     */
    public void disconnected() {
        synchronized (this) {
            // Only a done future is replaced; a pending one is kept, so callers already waiting on
            // it get the next connection.
            if (connection.isDone()) {
                connection = new CompletableFuture<>();
            }
        }
        listeners.forEach(BrokerConnectionListener::disconnected);
    }

    public void agentAssigned(AgentAssigned agentAssigned) {
        listeners.forEach(listener -> listener.agentAssigned(agentAssigned));
    }

    /**
     * Callers that took the future before a disconnect still hold the old, completed one.
     */
    @Override
    public synchronized CompletableFuture<BrokerConnection> getConnection() {
        return connection;
    }
}
