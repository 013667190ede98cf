/**
 * Value types here are built from all their attributes, for example ImmutableRequestId.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testdistribution.broker.protocol.messages.common;

import org.immutables.value.Value;
