/*
 * Builds the workspace description for remote execution from the workspace options: root
 * directories, hashed input files, processed resource files and output files. Input and output
 * paths share one ClientPathFactory built from the option roots, so all file paths are expressed
 * against the same roots. PathRoots.resolve is applied to each path group, and its entries decide
 * which paths are kept and how a nested output is tied to its enclosing root.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.executor.WorkspaceOptions;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.InputFile;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.OutputFile;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.ResourceFile;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.Workspace;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.WorkspaceRoot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class WorkspaceFactory {

    static Workspace create(WorkspaceOptions options, FileHasher fileHasher) {
        ClientPathFactory pathFactory = new ClientPathFactory(options.getRoots());
        return Workspace.create(
            rootDirectories(options),
            inputFiles(options, fileHasher, pathFactory),
            resourceFiles(options.getProcessedResources()),
            outputFiles(options.getOutputs(), pathFactory)
        );
    }

    private static List<WorkspaceRoot> rootDirectories(WorkspaceOptions options) {
        // Collects the paths of the entries that PathRoots marks as roots.
        Set<Path> rootDirectoryPaths = PathRoots
            .resolve(options.getRoots().stream().map(WorkspaceOptions.Root::getPath))
            .filter(PathRoots.Entry::isRoot)
            .map(PathRoots.Entry::getPath)
            .collect(Collectors.toSet());
        // Iterates the original roots rather than the set, so the result keeps their declared
        // order and names.
        return options.getRoots().stream()
            .filter(root -> rootDirectoryPaths.contains(root.getPath()))
            .map(root -> WorkspaceRoot.create(root.getName(), root.getPath().toString()))
            .collect(Collectors.toList());
    }

    private static List<InputFile> inputFiles(WorkspaceOptions options, FileHasher fileHasher, ClientPathFactory pathFactory) {
        // Processed resource files are also sent as inputs; paths that don't exist on disk are
        // dropped before resolving.
        Stream<PathRoots.Entry> filesAndRelatives = PathRoots.resolve(
            Stream.concat(options.getInputFiles().stream(), options.getProcessedResources().stream().map(WorkspaceOptions.ProcessedResources::getFiles).flatMap(Collection::stream))
                .filter(Files::exists)
        );
        // Only root entries become input files, each hashed and flagged as directory or file as
        // the disk stands at this call.
        return filesAndRelatives
            .filter(PathRoots.Entry::isRoot)
            .map(PathRoots.Entry::getPath)
            .map(path -> InputFile.create(pathFactory.create(path), Files.isDirectory(path), fileHasher.hash(path)))
            .collect(Collectors.toList());
    }

    private static List<ResourceFile> resourceFiles(List<WorkspaceOptions.ProcessedResources> processedResourceFiles) {
        // Produces one resource file per existing path, paired with the destination of the group
        // that lists it; missing files are skipped.
        return processedResourceFiles.stream()
            .flatMap(resource -> resource
                .getFiles()
                .stream()
                .filter(Files::exists)
                .map(path -> ResourceFile.create(path.toString(), resource.getDestination()))
            )
            .collect(Collectors.toList());
    }

    private static List<OutputFile> outputFiles(List<WorkspaceOptions.Output> outputDirectories, ClientPathFactory pathFactory) {
        // When an output path repeats, the merge keeps the first entry instead of letting toMap
        // throw IllegalStateException.
        Map<Path, PathRoots.Entry> entriesByPath = PathRoots
            .resolve(outputDirectories.stream().map(WorkspaceOptions.Output::getPath))
            .collect(Collectors.toMap(PathRoots.Entry::getPath, Function.identity(), (first, second) -> first));

        return outputDirectories.stream()
            .map(output -> {
                Path path = output.getPath();
                // Relies on resolve having returned an entry for every output path, since the
                // result is dereferenced without a null check.
                PathRoots.Entry entry = entriesByPath.get(path);

                if (entry.isRoot()) {
                    return OutputFile.root(
                        pathFactory.create(path),
                        output.isDirectory()
                    );
                } else {
                    // A nested output is described relative to its enclosing root, which is always
                    // sent as a directory: root /build and path /build/classes give "classes".
                    Path rootPath = entry.getRootPath();
                    return OutputFile.nested(
                        pathFactory.create(path),
                        output.isDirectory(),
                        OutputFile.root(
                            pathFactory.create(rootPath),
                            true
                        ),
                        rootPath.relativize(path).toString()
                    );
                }
            })
            .distinct()
            .collect(Collectors.toList());
    }
}
