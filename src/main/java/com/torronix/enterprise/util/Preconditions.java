/*
 * Argument, state and null checks that throw IllegalArgumentException, IllegalStateException or
 * NullPointerException, most returning the checked value so calls can be chained. Variants taking
 * a Callable render the message only on failure through createException, which replaces a message
 * that itself throws with placeholder text and attaches that failure as a suppressed exception.
 */
package com.torronix.enterprise.util;

import com.torronix.nullability.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;

public final class Preconditions {

    public static void requireNull(@Nullable final Object reference) {
        if (reference != null) {
            // The message relies on the reference's toString.
            throw new IllegalArgumentException(reference + " is not null!");
        }
    }

    public static <T> T requireNonNull(@Nullable final T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T requireNonNullWithMessage(@Nullable T reference, Callable<?> errorMessage) {
        if (reference == null) {
            throw createException(errorMessage, NullPointerException::new);
        }
        return reference;
    }

    public static void checkState(final boolean expression, Callable<?> errorMessage) {
        if (!expression) {
            throw createException(errorMessage, IllegalStateException::new);
        }
    }

    public static void checkEqual(@Nullable final Object o1, @Nullable final Object o2) {
        if (!Objects.equals(o1, o2)) {
            throw new IllegalStateException(o1 + " != " + o2);
        }
    }

    public static void checkArgument(final boolean expression, Callable<?> errorMessage) {
        if (!expression) {
            throw createException(errorMessage, IllegalArgumentException::new);
        }
    }

    public static int requireNonNegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
        return value;
    }

    public static String requireNonEmpty(@Nullable String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("'" + name + "' cannot be empty");
        }
        return value;
    }

    @Nullable
    public static <T> List<T> requireNoNullElements(@Nullable List<T> list) {
        if (list != null) {
            // The first null element throws a NullPointerException without message; a null list
            // passes through unchanged.
            list.forEach(Preconditions::requireNonNull);
        }
        return list;
    }

    public static <T> List<T> requireNonNullList(List<T> list) {
        // The list is checked non-null first, so the outer Objects.requireNonNull cannot fail; the
        // same list is returned.
        return Objects.requireNonNull(requireNoNullElements(requireNonNull(list)));
    }

    @Nullable
    public static <K, V> Map<K, V> requireNoNullEntries(@Nullable Map<K, V> map) {
        if (map != null) {
            map.forEach((key, value) -> {
                requireNonNull(key);
                // Only Map values recurse, checking keys and values at every depth; other
                // containers such as lists are checked just for being non-null themselves.
                if (value instanceof Map) {
                    requireNoNullEntries((Map<?, ?>) value);
                } else {
                    requireNonNull(value);
                }
            });
        }
        return map;
    }

    private static <T extends Throwable> T createException(Callable<?> errorMessage, Function<String, T> exceptionConstructor) {
        String message = "Error message could not be rendered (see suppressed exception).";
        Optional<Exception> suppressedException = Optional.empty();
        try {
            // String.valueOf turns a null message into "null" instead of failing.
            message = String.valueOf(errorMessage.call());
        } catch (Exception e) {
            suppressedException = Optional.of(e);
        }
        T exception = exceptionConstructor.apply(message);
        // The rendering failure travels with the thrown exception, so its cause is not lost.
        suppressedException.ifPresent(exception::addSuppressed);
        return exception;
    }
}
