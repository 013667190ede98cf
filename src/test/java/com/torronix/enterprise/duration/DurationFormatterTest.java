/*
 * Checks compact duration text: days down to seconds, zero units left out, milliseconds as three
 * decimals on the seconds, a cap on the number of units, and the non-negative check.
 */
package com.torronix.enterprise.duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DurationFormatterTest {

    @Test
    void formatsCompactly() {
        // 446000 s is 5 days (432000 s) plus 14000 s, which splits into 3h (10800), 53m (3180) and
        // 20s.
        assertEquals("5d 3h 53m 20s", DurationFormatter.format(Duration.ofSeconds(446_000)));
        // 90061500 ms leaves 1.5 s after one day, one hour and one minute, printed as 1.500s.
        assertEquals("1d 1h 1m 1.500s", DurationFormatter.format(Duration.ofMillis(90_061_500)));
        assertEquals("0.500s", DurationFormatter.format(Duration.ofMillis(500)));
        assertEquals("0s", DurationFormatter.format(Duration.ZERO));
        // Days are the largest unit, so 400 days stay 400d.
        assertEquals("400d", DurationFormatter.format(Duration.ofDays(400)));
        // A negative duration gets one leading minus, not one per unit.
        assertEquals("-1m 5.250s", DurationFormatter.format(Duration.ofMillis(-65_250)));
        assertEquals("n/a", DurationFormatter.formatOrDefault(null, "n/a"));
        assertEquals("2h", DurationFormatter.formatOrDefault(Duration.ofHours(2), "n/a"));
    }

    @Test
    void limitCountsUnitsFromTheFirstPrintedOne() {
        assertEquals("1m 5s", DurationFormatter.formatLimited(Duration.ofMillis(65_250), 2));
        // One day and five minutes prints only 1d: the zero hour still counts as the second unit
        // though it is not shown.
        assertEquals("1d", DurationFormatter.formatLimited(Duration.ofDays(1).plusMinutes(5), 2));
        // 14000 s is 3h 53m 20s; the cap drops the seconds instead of rounding the minutes.
        assertEquals("3h 53m", DurationFormatter.formatLimited(Duration.ofSeconds(14_000), 2));
        assertThrows(IllegalArgumentException.class, () -> DurationFormatter.formatLimited(Duration.ofSeconds(1), 0));
    }

    @Test
    void negativeDurationsAreRefused() {
        Duration zero = Duration.ofSeconds(0);
        assertSame(zero, Durations.requireNonNegative(zero));
        IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> Durations.requireNonNegative(Duration.ofSeconds(-1)));
        // The message embeds the Duration's ISO-8601 text, PT-1S for minus one second.
        assertEquals("Duration PT-1S must be non-negative!", thrown.getMessage());
    }
}
