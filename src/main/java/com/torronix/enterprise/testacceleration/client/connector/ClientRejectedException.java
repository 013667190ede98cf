package com.torronix.enterprise.testacceleration.client.connector;

/**
 * The server refused this client, for example for its version.
 */
public class ClientRejectedException extends RuntimeException {

    public ClientRejectedException(String message) {
        super(message);
    }
}
