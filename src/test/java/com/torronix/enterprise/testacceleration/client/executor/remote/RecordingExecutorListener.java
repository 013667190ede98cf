package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.testacceleration.client.executor.ExecutorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Records registrations as "+name" and removals as "-name", in the order they are heard.
 */
class RecordingExecutorListener implements ExecutorListener {

    final List<String> events = new ArrayList<>();

    @Override
    public void executorRegistered(String descriptor) {
        events.add("+" + descriptor);
    }

    @Override
    public void executorUnregistered(String descriptor) {
        events.add("-" + descriptor);
    }
}
