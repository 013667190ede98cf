package com.torronix.enterprise.testdistribution.workspace.protocol.model;

import java.util.List;

import org.immutables.value.Value;

/**
 * What a remote executor needs of the build's files: its root directories, the input files with
 * their hashes, the resource files to place and the outputs to send back.
 */
@Value.Immutable
public interface Workspace {

    List<WorkspaceRoot> roots();

    List<InputFile> inputFiles();

    List<ResourceFile> resourceFiles();

    List<OutputFile> outputFiles();

    static Workspace create(List<WorkspaceRoot> roots, List<InputFile> inputFiles, List<ResourceFile> resourceFiles, List<OutputFile> outputFiles) {
        return ImmutableWorkspace.of(roots, inputFiles, resourceFiles, outputFiles);
    }
}
