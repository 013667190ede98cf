package com.torronix.enterprise.testdistribution.common.client.websocket;

import java.util.concurrent.CompletableFuture;

public interface WebSocketChannel<T> {

    /**
     * Sends a message without waiting for an answer.
     */
    void send(T message);

    /**
     * Sends a message that the other side answers; the future completes with that answer.
     */
    CompletableFuture<Boolean> request(T message);
}
