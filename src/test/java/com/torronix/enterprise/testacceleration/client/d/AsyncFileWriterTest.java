/*
 * Checks a writer that takes entries through enqueue and writes them to a file: a header, each
 * entry in the order given, then a footer. A subclass supplies the three write steps, and close is
 * expected to wait for queued entries, since the file is read right after each try block.
 */
package com.torronix.enterprise.testacceleration.client.d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncFileWriterTest {

    /**
     * Writes "[" as header, one line per entry and "]" as footer, and throws on the entry "fail"
     * to drive the error path.
     */
    private static class LineWriter extends AsyncFileWriter<String> {

        LineWriter(Path file) {
            super(file);
        }

        @Override
        protected void withWriter(Writer writer) throws IOException {
            writer.write("[\n");
        }

        @Override
        protected void withEntry(String entry, Writer writer) throws IOException {
            if (entry.equals("fail")) {
                throw new IOException("cannot write");
            }
            writer.write(entry + "\n");
        }

        @Override
        protected void withFooter(Writer writer) throws IOException {
            writer.write("]\n");
        }
    }

    @Test
    void writesHeaderEntriesInOrderAndFooter(@TempDir Path temp) throws Exception {
        // The trace directory does not exist yet, so the writer has to create the file's parent
        // directories.
        Path file = temp.resolve("trace/out.txt");
        try (LineWriter writer = new LineWriter(file)) {
            for (int i = 0; i < 1_500; i++) {
                writer.enqueue("entry " + i);
            }
        }
        StringBuilder expected = new StringBuilder("[\n");
        for (int i = 0; i < 1_500; i++) {
            expected.append("entry ").append(i).append('\n');
        }
        assertEquals(expected.append("]\n").toString(), Files.readString(file));
    }

    @Test
    void failedEntryStopsWritingAndLeavesOutTheFooter(@TempDir Path temp) throws Exception {
        Path file = temp.resolve("out.txt");
        try (LineWriter writer = new LineWriter(file)) {
            writer.enqueue("a");
            writer.enqueue("fail");
            writer.enqueue("b");
        }
        // Writing stops at the failing entry: "a" is kept, while "b" and the footer never reach
        // the file.
        assertEquals("[\na\n", Files.readString(file));
    }

    @Test
    void fileThatCannotBeOpenedStillLetsProducersAndCloseFinish(@TempDir Path temp) throws Exception {
        // A plain file named trace blocks the directory, so the output file cannot be opened; the
        // timeout checks that enqueue and close still return instead of blocking.
        Files.writeString(temp.resolve("trace"), "not a directory");
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            try (LineWriter writer = new LineWriter(temp.resolve("trace/out.txt"))) {
                for (int i = 0; i < 1_500; i++) {
                    writer.enqueue("entry " + i);
                }
            }
        });
    }
}
