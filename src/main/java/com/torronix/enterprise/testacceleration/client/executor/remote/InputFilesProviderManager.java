package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.connector.BrokerConnectionListener;
import com.torronix.enterprise.testdistribution.common.hash.HashCode;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Uploads each file once per connection. After a disconnect the files are uploaded again, since
 * the next connection may reach a server that lacks them.
 */
class InputFilesProviderManager implements BrokerConnectionListener {

    private final InputFilesUploader uploader;
    private final ConcurrentMap<Path, HashCode> uploaded = new ConcurrentHashMap<>();

    InputFilesProviderManager(InputFilesUploader uploader) {
        this.uploader = uploader;
    }

    InputFilesProvider createInputFilesProvider() {
        return file -> uploaded.computeIfAbsent(file, uploader::upload);
    }

    @Override
    public void disconnected() {
        uploaded.clear();
    }

    void close() {
        uploaded.clear();
    }
}
