/*
 * Returns the given Duration unchanged when zero or positive, otherwise throws
 * IllegalArgumentException through Preconditions.checkArgument.
 */
package com.torronix.enterprise.duration;

import com.torronix.enterprise.util.Preconditions;

import java.time.Duration;

public final class Durations {

    public static Duration requireNonNegative(Duration duration) {
        Preconditions.checkArgument(!duration.isNegative(), () -> "Duration " + duration + " must be non-negative!");
        return duration;
    }
}
