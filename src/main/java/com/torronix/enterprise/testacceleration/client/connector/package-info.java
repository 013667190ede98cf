/**
 * Value types here are built from all their attributes, for example ImmutableServerOptions.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testacceleration.client.connector;

import org.immutables.value.Value;
