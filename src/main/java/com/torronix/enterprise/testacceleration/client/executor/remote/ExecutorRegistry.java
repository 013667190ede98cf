package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.executor.ExecutorRegistrationListener;
import com.torronix.nullability.Nullable;
import org.apache.commons.lang3.mutable.MutableObject;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Executor registry.
 *
 * Sends listener notifications as needed when asked to register or unregister an executor.
 */
@ThreadSafe
class ExecutorRegistry implements Iterable<RemoteExecutor> {

    private final ConcurrentMap<UUID, RemoteExecutor> executors = new ConcurrentHashMap<>();
    private final ExecutorRegistrationListener listener;

    ExecutorRegistry(ExecutorRegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * Sends a {@link ExecutorRegistrationListener#executorRegistered} event if no executor with the given id was previously registered.
     * @param executor the executor to register
     */
    void register(RemoteExecutor executor) {
        // compute runs check and insert atomically per id, so concurrent registrations of one
        // agent fire at most one registered event. A re-registration replaces the stored executor
        // without an event.
        executors.compute(
            executor.getAgentId(),
            (id, oldValue) -> {
                if (oldValue == null) {
                    listener.executorRegistered(executor.getDescriptor());
                }
                return executor;
            }
        );
    }

    /**
     * Sends a {@link ExecutorRegistrationListener#executorUnregistered} event if removing the executor with the given id actually removes an executor.
     * @param id the agent id of the executor to unregister
     * @return the previously-registered executor with the given id
     */
    @Nullable
    RemoteExecutor unregister(UUID id) {
        // The remapping function must return null to remove, so the old value is captured in this
        // holder to return it.
        MutableObject<RemoteExecutor> removed = new MutableObject<>();
        executors.compute(
            id,
            (ignored, oldValue) -> {
                removed.setValue(oldValue);
                if (oldValue != null) {
                    listener.executorUnregistered(oldValue.getDescriptor());
                }
                // Returning null removes the mapping. For an absent id nothing changes and no
                // event is sent.
                return null;
            }
        );
        return removed.getValue();
    }

    @Override
    public Iterator<RemoteExecutor> iterator() {
        // Weakly consistent view: it never throws on concurrent register or unregister, but may or
        // may not show those changes.
        return executors.values().iterator();
    }
}
