/**
 * Value types here are built from all their attributes, for example ImmutableAcquireAgents.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testdistribution.broker.protocol.messages.client;

import org.immutables.value.Value;
