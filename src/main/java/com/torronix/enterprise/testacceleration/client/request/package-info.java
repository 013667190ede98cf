/**
 * Value types here are built from all their attributes, for example ImmutableExecutorsRequestId.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testacceleration.client.request;

import org.immutables.value.Value;
