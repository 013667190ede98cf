package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testdistribution.workspace.protocol.model.Workspace;
import com.torronix.nullability.Nullable;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Builds the workspace once, for the first executor, and hands the same one to every later one.
 * A failed build is tried again on the next call.
 */
@ThreadSafe
class CachingWorkspaceProvider {

    private final WorkspaceProvider delegate;
    @Nullable
    @GuardedBy("this")
    private Workspace workspace;

    CachingWorkspaceProvider(WorkspaceProvider delegate) {
        this.delegate = delegate;
    }

    synchronized Workspace get() {
        if (workspace == null) {
            workspace = delegate.get();
        }
        return workspace;
    }
}
