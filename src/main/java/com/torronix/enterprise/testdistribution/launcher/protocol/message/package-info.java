/**
 * Value types here are built from all their attributes, for example ImmutableThrowableMessage.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testdistribution.launcher.protocol.message;

import org.immutables.value.Value;
