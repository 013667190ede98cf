package com.torronix.enterprise.testdistribution.launcher.protocol.message;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

/**
 * A Throwable as it is sent in a message: its class name and message.
 */
@Value.Immutable
public interface ThrowableMessage {

    String getClassName();

    @Nullable
    String getMessage();

    class Factory {

        public ThrowableMessage create(Throwable throwable) {
            return ImmutableThrowableMessage.of(throwable.getClass().getName(), throwable.getMessage());
        }
    }
}
