package com.torronix.enterprise.testdistribution.workspace.protocol.model;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

/**
 * An output to send back: a root output, or one nested in a root output at a relative path.
 */
@Value.Immutable
public interface OutputFile {

    String path();

    boolean directory();

    @Nullable
    OutputFile root();

    @Nullable
    String relativePath();

    static OutputFile root(String path, boolean directory) {
        return ImmutableOutputFile.of(path, directory, null, null);
    }

    static OutputFile nested(String path, boolean directory, OutputFile root, String relativePath) {
        return ImmutableOutputFile.of(path, directory, root, relativePath);
    }
}
