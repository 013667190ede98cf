/*
 * Callbacks told when an executor, named by its descriptor, registers or unregisters.
 */
package com.torronix.enterprise.testacceleration.client.executor;

public interface ExecutorRegistrationListener {

    void executorRegistered(String descriptor);

    void executorUnregistered(String descriptor);
}
