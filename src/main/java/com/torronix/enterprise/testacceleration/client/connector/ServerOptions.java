/*
 * Immutable holder of the server URL, built through the generated ImmutableServerOptions class.
 */
package com.torronix.enterprise.testacceleration.client.connector;

import java.net.URI;

import org.immutables.value.Value;

@Value.Immutable
public interface ServerOptions {

    URI getServerUrl();

    static ServerOptions of(URI serverUrl) {
        return ImmutableServerOptions.of(serverUrl);
    }
}
