/*
 * Renders a Duration as space-separated day, hour, minute and second parts, skipping zero parts,
 * with an optional cap on how many units appear and a leading minus for negative values.
 * formatLimited walks the enum constants in declaration order and asks each for its part, counting
 * down the unit budget only once output has started, so leading zero units cost nothing.
 */
package com.torronix.enterprise.duration;

import com.torronix.enterprise.util.Preconditions;
import com.torronix.nullability.Nullable;

import java.time.Duration;
import java.util.Locale;
import java.util.StringJoiner;

// A compact representation of a Duration, for example:
// 5d 3h 53m 20s
public class DurationFormatter {

    private enum DurationUnit {

        DAYS() {
            @Override
            String formatPart(Duration duration, int ignoredRemainingUnits) {
                long days = duration.toDays();
                return days == 0 ? "" : days + "d";
            }
        },
        HOURS() {
            @Override
            String formatPart(Duration duration, int ignoredRemainingUnits) {
                // Whole days are printed separately, so only the hours within the day remain.
                long hours = duration.toHours() % 24;
                return hours == 0 ? "" : hours + "h";
            }
        },
        MINUTES() {
            @Override
            String formatPart(Duration duration, int ignoredRemainingUnits) {
                long minutes = duration.toMinutes() % 60;
                return minutes == 0 ? "" : minutes + "m";
            }
        },
        SECONDS() {
            @Override
            String formatPart(Duration duration, int partsLeft) {
                long seconds = duration.getSeconds() % 60;
                int nanos = duration.getNano();
                if (seconds == 0 && nanos == 0) {
                    return "";
                }
                // Plain whole seconds are used when there are no nanos or fewer than two units
                // remain; otherwise the fractional form follows, e.g. 90.5s gives "1m 30.500s".
                if (seconds != 0 && (partsLeft < 2 || nanos <= 0)) {
                    return seconds + "s";
                }
                // Nanos below a millisecond are truncated, and Locale.ROOT keeps a dot as decimal
                // separator.
                long ms = seconds * 1000 + nanos / 1_000_000;
                return String.format(Locale.ROOT, "%.3f", ms / 1000d) + "s";
            }
        };

        abstract String formatPart(Duration duration, int remainingUnits);
    }

    /**
     * One more than the four units, so the default budget never cuts off output.
     */
    private static final int DEFAULT_MAX_UNITS = DurationUnit.values().length + 1;

    public static String formatOrDefault(@Nullable Duration duration, String defaultValue) {
        return duration == null ? defaultValue : format(duration);
    }

    public static String format(Duration duration) {
        return formatLimited(duration, DEFAULT_MAX_UNITS);
    }

    public static String formatLimited(Duration duration, int maxUnits) {
        Preconditions.checkArgument(maxUnits > 0, () -> "maxUnits must be greater than 0");
        // Identity comparison; another zero instance still ends as "0s" through the empty-joiner
        // case below.
        if (duration == Duration.ZERO) {
            return "0s";
        }
        boolean isNegative = duration.isNegative();
        if (isNegative) {
            // Duration.negated throws ArithmeticException when negating the most negative
            // Duration.
            duration = duration.negated();
        }

        StringJoiner durationToString = new StringJoiner(" ");
        int unitsLeft = maxUnits;
        for (DurationUnit unit : DurationUnit.values()) {
            String part = unit.formatPart(duration, unitsLeft);
            if (!part.isEmpty()) {
                durationToString.add(part);
            }
            // Budget is spent per unit once any part is written, even for a zero unit: with
            // maxUnits 2, 1d 0h 5m gives "1d".
            if (durationToString.length() > 0) {
                unitsLeft--;
            }
            if (unitsLeft == 0) {
                break;
            }
        }
        return signPrefix(isNegative) + (durationToString.length() == 0 ? "0s" : durationToString.toString());
    }

    private static String signPrefix(boolean isNegative) {
        return isNegative ? "-" : "";
    }
}
