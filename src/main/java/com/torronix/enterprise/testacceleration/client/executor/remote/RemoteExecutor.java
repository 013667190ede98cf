/*
 * Value naming the agent an executor started on, the agent's name as descriptor, and the workspace
 * the executor uses.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testdistribution.workspace.protocol.model.Workspace;

import java.util.UUID;

/**
 * An executor started on one agent, over the request's workspace.
 */
class RemoteExecutor {

    /**
     * RemoteTestExecutor unregisters executors by this id.
     */
    private final UUID agentId;
    private final String descriptor;
    /**
     * Taken from the starter's CachingWorkspaceProvider, so executors started through one provider
     * share the same workspace.
     */
    private final Workspace workspace;

    RemoteExecutor(UUID agentId, String descriptor, Workspace workspace) {
        this.agentId = agentId;
        this.descriptor = descriptor;
        this.workspace = workspace;
    }

    UUID getAgentId() {
        return agentId;
    }

    /**
     * The agent's name.
     */
    String getDescriptor() {
        return descriptor;
    }

    Workspace getWorkspace() {
        return workspace;
    }
}
