package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.executor.WorkspaceOptions;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * Names a path as the remote side knows it: "name:relative/path" under the outermost root that
 * contains it, the absolute path as is under none.
 */
class ClientPathFactory {

    private final List<WorkspaceOptions.Root> roots;

    ClientPathFactory(List<WorkspaceOptions.Root> roots) {
        this.roots = roots;
    }

    String create(Path path) {
        Optional<WorkspaceOptions.Root> root = roots.stream()
            .filter(candidate -> path.startsWith(candidate.getPath()))
            .min(Comparator.comparingInt(candidate -> candidate.getPath().getNameCount()));
        return root.map(r -> r.getName() + ":" + relativePath(r.getPath(), path))
            .orElseGet(path::toString);
    }

    /**
     * With '/' separators on every platform.
     */
    static String relativePath(Path root, Path path) {
        StringJoiner relative = new StringJoiner("/");
        root.relativize(path).forEach(name -> relative.add(name.toString()));
        return relative.toString();
    }
}
