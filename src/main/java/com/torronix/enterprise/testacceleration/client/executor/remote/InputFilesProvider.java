package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import java.nio.file.Path;

interface InputFilesProvider {

    /**
     * The file's hash, once the server has the file.
     */
    HashCode provide(Path file);
}
