package com.torronix.enterprise.testacceleration.client.connector;

/**
 * The server refused the client's credentials.
 */
public class AuthenticationRejectedException extends RuntimeException {

    public AuthenticationRejectedException(String message) {
        super(message);
    }
}
