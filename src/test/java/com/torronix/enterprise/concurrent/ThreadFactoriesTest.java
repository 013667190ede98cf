/*
 * Checks factories that name threads: one fixed name for every thread, or a counter formatted into
 * a pattern, each factory keeping its own counter.
 */
package com.torronix.enterprise.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ThreadFactory;

import org.junit.jupiter.api.Test;

class ThreadFactoriesTest {

    private static final Runnable noop = () -> {
    };

    @Test
    void namedFactoryGivesEveryThreadTheSameName() {
        ThreadFactory factory = ThreadFactories.namedFactory("writer");
        assertEquals("writer", factory.newThread(noop).getName());
        assertEquals("writer", factory.newThread(noop).getName());
    }

    @Test
    void numberedFactoriesCountFromTheirOwnStart() {
        ThreadFactory fromZero = ThreadFactories.createNumberedFactory("worker-%d");
        ThreadFactory fromFive = ThreadFactories.createNumberedFactoryFrom("pool %s", 5);
        // Calls alternate between the two factories so a shared counter would show; the expected
        // order is worker-0, pool 5, worker-1, pool 6, and the %s pattern shows %d is not
        // required.
        assertEquals("worker-0", fromZero.newThread(noop).getName());
        assertEquals("pool 5", fromFive.newThread(noop).getName());
        assertEquals("worker-1", fromZero.newThread(noop).getName());
        assertEquals("pool 6", fromFive.newThread(noop).getName());
    }

    @Test
    void patternWithoutPlaceholderIsRefused() {
        // A pattern with no placeholder is refused when the factory is made, before any thread
        // exists.
        assertThrows(IllegalArgumentException.class, () -> ThreadFactories.createNumberedFactory("worker"));
    }
}
