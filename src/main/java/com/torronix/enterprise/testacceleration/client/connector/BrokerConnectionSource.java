package com.torronix.enterprise.testacceleration.client.connector;

import java.util.concurrent.CompletableFuture;

public interface BrokerConnectionSource {

    /**
     * Completes once a connection to the broker is established.
     */
    CompletableFuture<BrokerConnection> getConnection();
}
