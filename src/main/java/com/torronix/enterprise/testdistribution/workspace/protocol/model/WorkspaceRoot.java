/*
 * Names one root directory of a workspace and gives its path; a Workspace lists these.
 */
package com.torronix.enterprise.testdistribution.workspace.protocol.model;

import org.immutables.value.Value;

@Value.Immutable
public interface WorkspaceRoot {

    String name();

    String path();

    static WorkspaceRoot create(String name, String path) {
        return ImmutableWorkspaceRoot.of(name, path);
    }
}
