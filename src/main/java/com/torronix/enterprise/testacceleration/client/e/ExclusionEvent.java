package com.torronix.enterprise.testacceleration.client.e;

import java.util.Set;

import org.immutables.value.Value;

/**
 * Reports JVM properties that a sanitizer removed, and for which execution types.
 */
@Value.Immutable
public interface ExclusionEvent {

    Set<ExecutionType> executionTypes();

    Set<String> propertyNames();

    static ExclusionEvent of(Set<ExecutionType> executionTypes, Set<String> propertyNames) {
        return ImmutableExclusionEvent.of(executionTypes, propertyNames);
    }

    enum ExecutionType {
        LOCAL,
        REMOTE
    }
}
