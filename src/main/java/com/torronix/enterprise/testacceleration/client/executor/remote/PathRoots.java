package com.torronix.enterprise.testacceleration.client.executor.remote;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Relates each of a set of paths to the outermost of them that contains it.
 */
final class PathRoots {

    /**
     * One entry per given path. Its root is the outermost given path that contains it, itself
     * when none does.
     */
    static Stream<Entry> resolve(Stream<Path> paths) {
        List<Path> all = paths.collect(Collectors.toList());
        return all.stream().map(path -> new Entry(path, all.stream()
            .filter(path::startsWith)
            .min(Comparator.comparingInt(Path::getNameCount))
            .orElse(path)));
    }

    static final class Entry {

        private final Path path;
        private final Path rootPath;

        private Entry(Path path, Path rootPath) {
            this.path = path;
            this.rootPath = rootPath;
        }

        Path getPath() {
            return path;
        }

        Path getRootPath() {
            return rootPath;
        }

        boolean isRoot() {
            return rootPath.equals(path);
        }
    }
}
