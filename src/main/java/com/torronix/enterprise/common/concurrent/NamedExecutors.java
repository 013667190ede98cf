package com.torronix.enterprise.common.concurrent;

import com.torronix.enterprise.concurrent.ThreadFactories;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NamedExecutors {

    /**
     * A single-thread executor whose thread carries the given name.
     */
    public static ExecutorService create(String name) {
        return Executors.newSingleThreadExecutor(ThreadFactories.namedFactory(name));
    }
}
