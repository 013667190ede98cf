package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import java.nio.file.Path;

/**
 * Stores a file on the server. The library's caller hands it in: it talks to the server.
 */
public interface FileUploader {

    /**
     * @return the hash that the file is stored under
     */
    HashCode upload(Path file);
}
