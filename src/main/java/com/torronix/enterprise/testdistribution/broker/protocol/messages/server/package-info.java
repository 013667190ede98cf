/**
 * Value types here are built from all their attributes, for example ImmutableAgentAssigned.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testdistribution.broker.protocol.messages.server;

import org.immutables.value.Value;
