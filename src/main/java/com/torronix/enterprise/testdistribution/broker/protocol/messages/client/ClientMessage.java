package com.torronix.enterprise.testdistribution.broker.protocol.messages.client;

/**
 * A message that a client sends to the broker.
 */
public interface ClientMessage {
}
