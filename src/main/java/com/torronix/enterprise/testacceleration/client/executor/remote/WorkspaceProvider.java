package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.executor.ExecutorListener;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorsRequest;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.Workspace;

/**
 * Builds the workspace of a request's options, hashing its input files anew on every call.
 */
class WorkspaceProvider {

    private final ExecutorsRequest request;
    private final FileHasher fileHasher;

    /**
     * The executor listener hears of nothing here: workspaces have no events of their own.
     */
    WorkspaceProvider(ExecutorsRequest request, FileHasher fileHasher, ExecutorListener executorListener) {
        this.request = request;
        this.fileHasher = fileHasher;
    }

    Workspace get() {
        return WorkspaceFactory.create(request.getWorkspaceOptions(), fileHasher);
    }
}
