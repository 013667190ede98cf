package com.torronix.enterprise.files;

import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Simple state-free file deletion that does not follow symlinks.
 */
public final class FileDeleter {

    /**
     * Deletes the given path. A directory is deleted recursively together with its content.
     * Throws {@link IOException} on the first entry that cannot be deleted.
     *
     * @param path path to delete under consideration
     */
    public static void deleteRecursively(Path path) throws IOException {
        // walkFileTree does not follow links. A symlink, even one to a directory, is handed to
        // visitFile and only the link itself is deleted.
        if (Files.isDirectory(path)) {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
                    // SimpleFileVisitor rethrows when an entry cannot be read, so the walk stops
                    // at the first failure.
                    Files.delete(filePath);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException exc) throws IOException {
                    // A directory is deleted only after all its entries. exc is set when listing
                    // the directory failed.
                    if (exc == null) {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    } else {
                        // Propagate exceptions
                        throw exc;
                    }
                }
            });
        } else {
            // A path that does not exist is a no-op.
            Files.deleteIfExists(path);
        }
    }
}
