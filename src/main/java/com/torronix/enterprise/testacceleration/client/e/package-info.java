/**
 * Value types here are built from all their attributes, for example ImmutableSanitizedArgs.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testacceleration.client.e;

import org.immutables.value.Value;
