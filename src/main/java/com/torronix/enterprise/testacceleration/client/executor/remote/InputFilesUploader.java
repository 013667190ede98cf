/*
 * Uploads a file through the given FileUploader and logs at debug level how long it took, timed
 * with the injected clock. InputFilesProviderManager uses it to upload each file once per
 * connection.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.duration.DurationFormatter;
import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InputFilesUploader {

    private static final Logger logger = LoggerFactory.getLogger(InputFilesUploader.class);

    private final FileUploader fileUploader;
    private final Clock clock;

    InputFilesUploader(FileUploader fileUploader, Clock clock) {
        this.fileUploader = fileUploader;
        this.clock = clock;
    }

    HashCode upload(Path file) {
        Instant start = clock.instant();
        HashCode hash = fileUploader.upload(file);
        // A failed upload throws before this line, so nothing is logged for it.
        logger.debug("Uploaded {} in {}", file, DurationFormatter.format(Duration.between(start, clock.instant())));
        return hash;
    }
}
