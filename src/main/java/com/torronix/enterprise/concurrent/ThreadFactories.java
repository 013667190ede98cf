/*
 * Builds serializable ThreadFactory lambdas that name each thread either with one fixed name or
 * from a format pattern filled with a running counter. Numbered factories check the pattern once
 * when created, and each new thread then takes the next counter value.
 */
package com.torronix.enterprise.concurrent;

import com.torronix.enterprise.util.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION", justification = "Thread factories should not be called with user controlled input in any case")
public final class ThreadFactories {

    public static ThreadFactory namedFactory(String name) {
        return (ThreadFactory & Serializable) runnable -> new Thread(runnable, name);
    }

    public static ThreadFactory createNumberedFactory(String namePattern) {
        return createNumberedFactoryFrom(namePattern, 0);
    }

    public static ThreadFactory createNumberedFactoryFrom(String namePattern, int initialNumber) {
        validatePattern(namePattern);
        // The counter is captured by the lambda and shared by every thread this factory makes;
        // getAndIncrement gives concurrent callers distinct numbers, e.g. "worker-%d" from 0
        // yields worker-0, worker-1.
        AtomicInteger nextThreadNumber = new AtomicInteger(initialNumber);
        return (ThreadFactory & Serializable) runnable -> new Thread(runnable, String.format(namePattern, nextThreadNumber.getAndIncrement()));
    }

    private static void validatePattern(String namePattern) {
        // Only checks that at least one of %d or %s occurs in the pattern.
        Preconditions.checkArgument(
            namePattern.contains("%d") || namePattern.contains("%s"),
            () -> "Name pattern must contain a single placeholder (%s or %d) for the thread number."
        );
    }

}
