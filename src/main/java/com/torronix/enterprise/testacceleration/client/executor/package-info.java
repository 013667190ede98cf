/**
 * Value types here are built from all their attributes, for example ImmutableExecutorAvailability.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testacceleration.client.executor;

import org.immutables.value.Value;
