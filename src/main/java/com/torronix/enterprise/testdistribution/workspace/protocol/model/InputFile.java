/*
 * One entry of a workspace's input files: its path, whether it is a directory, and a HashCode for
 * it.
 */
package com.torronix.enterprise.testdistribution.workspace.protocol.model;

import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import org.immutables.value.Value;

@Value.Immutable
public interface InputFile {

    String path();

    boolean directory();

    HashCode hash();

    static InputFile create(String path, boolean directory, HashCode hash) {
        return ImmutableInputFile.of(path, directory, hash);
    }
}
