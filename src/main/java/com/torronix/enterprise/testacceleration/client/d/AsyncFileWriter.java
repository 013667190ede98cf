/*
 * Lets many threads hand items to a bounded queue while one background thread writes them, in
 * queue order, to a UTF-8 file. The worker starts in the constructor: it creates the parent
 * directories, opens the file, calls withWriter once, then calls withEntry and flushes for each
 * item, and calls withFooter after it takes the close marker. close() enqueues that marker and
 * waits for the worker to finish.
 */
package com.torronix.enterprise.testacceleration.client.d;

import com.torronix.enterprise.common.concurrent.NamedExecutors;
import com.torronix.enterprise.common.lang.Equality;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple, thread-safe file writer.
 * <p>
 * Writes asynchronously in a separate thread but guarantees ordering of writes.
 */
public abstract class AsyncFileWriter<T> implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(AsyncFileWriter.class);

    /**
     * Sentinel enqueued only by close(); taking it ends the worker's loop.
     */
    private static final Object closeMarker = new Object();

    /**
     * Capacity 1,000: enqueue blocks when the queue is full, and fairness serves blocked producers
     * in arrival order.
     */
    public final BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1_000, true);

    private final ExecutorService executor = NamedExecutors.create("AsyncFileWriter");

    private final Path file;

    protected AsyncFileWriter(Path file) {
        this.file = file;
        executor.submit(() -> writeToFile(file));
    }

    public Path getFile() {
        return file;
    }

    public void enqueue(T item) {
        try {
            queue.put(item);
        } catch (InterruptedException e) {
            // When interrupted, a single non-blocking offer adds the item only if space is free,
            // and then the interrupt flag is restored.
            queue.offer(item);
            Thread.currentThread().interrupt();
        }
    }

    private void writeToFile(Path file) {
        Object item = null;
        try {
            Files.createDirectories(file.getParent());
            Writer writer = new OutputStreamWriter(new FileOutputStream(file.toFile()), StandardCharsets.UTF_8);
            boolean failed = false;
            try {
                withWriter(writer);
                for (; Equality.notEqual(item = queue.take(), closeMarker); ) {
                    // After one failed write, items are still taken so that producers and close()
                    // do not block, but no more are written and the footer is skipped.
                    if (failed) {
                        continue;
                    }
                    try {
                        writeItem(item, writer);
                        writer.flush();
                    } catch (Exception e) {
                        failed = true;
                        logger.error("Failed to write element {} to trace file: {}", item, file, e);
                    }
                }
                if (!failed) {
                    withFooter(writer);
                }
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error("Failed to close trace file: {}", file, e);
                }
            }
        } catch (Exception e) {
            // Covers failures creating the directory, opening the file or writing the header. The
            // queue is still drained up to the marker, so producers and close() can finish.
            logger.error("Failed to write trace file: {}", file, e);
            try {
                // item is null if setup failed, or already the marker if withFooter failed, in
                // which case nothing more is taken.
                while (Equality.notEqual(item, closeMarker)) {
                    item = queue.take();
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Header hook, a no-op by default, which runs once before any entry.
     */
    protected void withWriter(Writer writer) throws IOException {
    }

    private void writeItem(Object item, Writer writer) throws IOException {
        //noinspection unchecked
        withEntry((T) item, writer);
    }

    protected abstract void withEntry(T entry, Writer writer) throws IOException;

    protected void withFooter(Writer writer) throws IOException {
    }

    @Override
    public void close() {
        try {
            // put waits for queue space, and the worker exits once it takes the marker.
            queue.put(closeMarker);
            executor.shutdown();
            // If the worker is still running after 30 seconds, shutdownNow interrupts it and
            // close() returns without waiting further.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                logger.warn("Failed to close the file writer within the available time period");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
