/*
 * Unchecked exception thrown when a wait exceeds its timeout, such as the estimation wait.
 */
package com.torronix.enterprise.testacceleration.client.executor;

public class TimeoutExceededException extends RuntimeException {

    public TimeoutExceededException(String message) {
        super(message);
    }
}
