/**
 * Value types here are built from all their attributes, for example ImmutableWorkspace.of(...).
 */
@Value.Style(allParameters = true)
package com.torronix.enterprise.testdistribution.workspace.protocol.model;

import org.immutables.value.Value;
