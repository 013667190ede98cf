/*
 * Immutable description of a remote workspace: named roots, input files, processed resources with
 * a destination, and outputs that may be directories. Each nested value type is built through its
 * static of method, which forwards to the generated Immutable class with every attribute as a
 * parameter.
 */
package com.torronix.enterprise.testacceleration.client.executor;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.immutables.value.Value;

/**
 * The files a remote executor's workspace is built from.
 */
@Value.Immutable
public interface WorkspaceOptions {

    List<Root> getRoots();

    List<Path> getInputFiles();

    List<ProcessedResources> getProcessedResources();

    List<Output> getOutputs();

    static WorkspaceOptions of(List<Root> roots, List<Path> inputFiles, List<ProcessedResources> processedResources, List<Output> outputs) {
        return ImmutableWorkspaceOptions.of(roots, inputFiles, processedResources, outputs);
    }

    /**
     * A named directory; paths under it are sent relative to that name.
     */
    @Value.Immutable
    interface Root {

        /**
         * The prefix before the colon in a client path: a root named "src" turns a file a/b.txt
         * under it into "src:a/b.txt".
         */
        String getName();

        /**
         * ClientPathFactory matches files against this path with Path.startsWith; when roots nest,
         * the one with the fewest name elements wins.
         */
        Path getPath();

        static Root of(String name, Path path) {
            return ImmutableRoot.of(name, path);
        }
    }

    @Value.Immutable
    interface ProcessedResources {

        Set<Path> getFiles();

        String getDestination();

        static ProcessedResources of(Set<Path> files, String destination) {
            return ImmutableProcessedResources.of(files, destination);
        }
    }

    @Value.Immutable
    interface Output {

        Path getPath();

        /**
         * Tells whether the output path names a directory rather than a single file.
         */
        boolean isDirectory();

        static Output of(Path path, boolean directory) {
            return ImmutableOutput.of(path, directory);
        }
    }
}
