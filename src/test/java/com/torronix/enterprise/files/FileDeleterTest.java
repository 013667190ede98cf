/*
 * Checks recursive deletion: a whole tree goes, a symbolic link inside it is removed without
 * deleting what it points at, and a single file or an already missing path is handled.
 */
package com.torronix.enterprise.files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDeleterTest {

    @Test
    void deletesTreeButNotWhatItsLinksPointAt(@TempDir Path temp) throws Exception {
        Path outside = Files.createDirectories(temp.resolve("outside"));
        Path kept = Files.writeString(outside.resolve("kept.txt"), "kept");
        Path tree = Files.createDirectories(temp.resolve("tree/nested"));
        Files.writeString(tree.resolve("file.txt"), "gone");
        // The link targets a directory outside the tree; following it would delete kept.txt.
        Files.createSymbolicLink(tree.resolve("link"), outside);

        FileDeleter.deleteRecursively(temp.resolve("tree"));

        // NOFOLLOW_LINKS makes the check look at the path itself.
        assertFalse(Files.exists(temp.resolve("tree"), LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(kept));
    }

    @Test
    void deletesSingleFileAndIgnoresMissingPath(@TempDir Path temp) throws Exception {
        Path file = Files.writeString(temp.resolve("file.txt"), "x");
        FileDeleter.deleteRecursively(file);
        // The second call meets a missing path and must return without throwing.
        FileDeleter.deleteRecursively(file);
        assertFalse(Files.exists(file));
    }
}
