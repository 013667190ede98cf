/*
 * Exercises the Preconditions helpers: lazy message suppliers, handling of a supplier that throws,
 * single-value checks, and null checks inside collections and maps.
 */
package com.torronix.enterprise.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class PreconditionsTest {

    @Test
    void messagesAreBuiltOnlyOnFailure() {
        AtomicBoolean built = new AtomicBoolean();
        // Each supplier would flip built, but every check here passes, so none may be called, as
        // the assertFalse below confirms.
        Preconditions.checkArgument(true, () -> built.getAndSet(true));
        Preconditions.checkState(true, () -> built.getAndSet(true));
        assertEquals("x", Preconditions.requireNonNullWithMessage("x", () -> built.getAndSet(true)));
        assertFalse(built.get());

        assertEquals("bad argument", assertThrows(IllegalArgumentException.class, () -> Preconditions.checkArgument(false, () -> "bad argument")).getMessage());
        assertEquals("bad state", assertThrows(IllegalStateException.class, () -> Preconditions.checkState(false, () -> "bad state")).getMessage());
        // A supplier that returns null gives the message text null.
        assertEquals("null", assertThrows(NullPointerException.class, () -> Preconditions.requireNonNullWithMessage(null, () -> null)).getMessage());
    }

    @Test
    void failingMessageKeepsTheCheckFailureAndIsSuppressed() {
        IllegalStateException renderFailure = new IllegalStateException("render");
        // If building the message throws, the argument failure is still thrown, with a fixed text
        // and the render failure attached as its first suppressed exception.
        IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> Preconditions.checkArgument(false, () -> {
            throw renderFailure;
        }));
        assertEquals("Error message could not be rendered (see suppressed exception).", thrown.getMessage());
        assertSame(renderFailure, thrown.getSuppressed()[0]);
    }

    @Test
    void valueChecks() {
        Preconditions.requireNull(null);
        assertThrows(IllegalArgumentException.class, () -> Preconditions.requireNull("x"));
        assertThrows(NullPointerException.class, () -> Preconditions.requireNonNull(null));
        // Two nulls count as equal; unequal values fail with their string forms joined by !=.
        Preconditions.checkEqual(null, null);
        assertEquals("1 != 2", assertThrows(IllegalStateException.class, () -> Preconditions.checkEqual(1, 2)).getMessage());
        // Zero is allowed and returned unchanged.
        assertEquals(0, Preconditions.requireNonNegative(0, "count"));
        assertEquals("count cannot be negative but was: -1", assertThrows(IllegalArgumentException.class, () -> Preconditions.requireNonNegative(-1, "count")).getMessage());
        assertEquals("'name' cannot be empty", assertThrows(IllegalArgumentException.class, () -> Preconditions.requireNonEmpty("", "name")).getMessage());
        // Null counts as empty here and fails the same way.
        assertThrows(IllegalArgumentException.class, () -> Preconditions.requireNonEmpty(null, "name"));
    }

    @Test
    void collectionChecksFindNullsAtAnyMapDepth() {
        // A null collection is returned as is rather than rejected.
        assertNull(Preconditions.requireNoNullElements(null));
        List<String> list = Arrays.asList("a", "b");
        // Returns the same instance, not a copy.
        assertSame(list, Preconditions.requireNonNullList(list));
        assertThrows(NullPointerException.class, () -> Preconditions.requireNonNullList(Arrays.asList("a", null)));

        // A null value one map level down is found.
        Map<String, Object> nested = Collections.singletonMap("outer", Collections.singletonMap("inner", null));
        assertThrows(NullPointerException.class, () -> Preconditions.requireNoNullEntries(nested));
        // A null inside a list value is not looked at, so this map passes and is returned as is.
        Map<String, Object> listWithNull = Collections.singletonMap("list", Arrays.asList("a", null));
        assertSame(listWithNull, Preconditions.requireNoNullEntries(listWithNull));
    }
}
