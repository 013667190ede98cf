/*
 * Executor listener adding nothing beyond the registration and unregistration callbacks.
 */
package com.torronix.enterprise.testacceleration.client.executor;

public interface ExecutorListener extends ExecutorRegistrationListener {
}
