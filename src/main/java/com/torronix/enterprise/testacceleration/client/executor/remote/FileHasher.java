/*
 * Hashes a path for upload bookkeeping. A directory is hashed by walking it and sorting the
 * entries, so the result does not depend on the file system's listing order. I/O failures become
 * an UncheckedIOException naming the path.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * SHA-256 of a file's bytes, or for a directory, of its entries' relative paths and contents in
 * sorted order.
 */
public class FileHasher {

    public HashCode hash(Path path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (Files.isDirectory(path)) {
                List<Path> entries;
                try (Stream<Path> walk = Files.walk(path)) {
                    // The walk includes the start directory itself, which is dropped; Path
                    // ordering gives the same sequence on every run.
                    entries = walk.filter(entry -> !entry.equals(path)).sorted().collect(Collectors.toList());
                }
                for (Path entry : entries) {
                    // Entry names are relative and '/'-separated, so the same tree hashes the same
                    // on every platform.
                    digest.update(ClientPathFactory.relativePath(path, entry).getBytes(StandardCharsets.UTF_8));
                    // The zero byte separates a name from its content: name "ab" with content "c"
                    // feeds "ab\0c", unlike name "a" with content "bc", which feeds "a\0bc".
                    digest.update((byte) 0);
                    if (Files.isRegularFile(entry)) {
                        // Directories add only their name, so an empty subdirectory still changes
                        // the hash.
                        digest.update(Files.readAllBytes(entry));
                    }
                }
            } else {
                digest.update(Files.readAllBytes(path));
            }
            return HashCode.fromBytes(digest.digest());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot hash " + path, e);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
