/*
 * A workspace resource file, given by its path and the destination it is placed at.
 */
package com.torronix.enterprise.testdistribution.workspace.protocol.model;

import org.immutables.value.Value;

@Value.Immutable
public interface ResourceFile {

    String path();

    String destination();

    static ResourceFile create(String path, String destination) {
        return ImmutableResourceFile.of(path, destination);
    }
}
