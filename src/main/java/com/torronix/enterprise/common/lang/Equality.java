/*
 * Negated null-tolerant equality: two nulls count as equal, one null as unequal.
 */
package com.torronix.enterprise.common.lang;

import com.torronix.nullability.Nullable;

import java.util.Objects;

public final class Equality {

    public static boolean notEqual(@Nullable Object first, @Nullable Object second) {
        return !Objects.equals(first, second);
    }
}
