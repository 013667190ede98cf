/*
 * Checks the future helpers: a failed future built from an exception, recognising cancellation,
 * unwrapping one level of wrapper exception, and a completion callback that fires only on
 * cancellation. Each test drives the helpers with hand-built exceptions or futures on the test
 * thread.
 */
package com.torronix.enterprise.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class FuturesTest {

    @Test
    void failedFutureCompletesWithTheException() {
        IllegalStateException failure = new IllegalStateException("boom");
        CompletableFuture<String> future = Futures.failedFuture(failure);
        // get wraps the failure in ExecutionException; the identity check on its cause shows the
        // very instance passed in is stored.
        ExecutionException thrown = assertThrows(ExecutionException.class, future::get);
        assertSame(failure, thrown.getCause());
    }

    @Test
    void cancellationIsToldThroughOneWrapperOnly() {
        CancellationException cancellation = new CancellationException();
        assertTrue(Futures.isCancellation(cancellation));
        assertTrue(Futures.isCancellation(new CompletionException(cancellation)));
        // Only one wrapper is looked through: a CompletionException around an ExecutionException
        // around the cancellation is not a cancellation, nor is a plain RuntimeException around
        // one.
        assertFalse(Futures.isCancellation(new CompletionException(new ExecutionException(cancellation))));
        assertFalse(Futures.isCancellation(new RuntimeException(cancellation)));
        // Null returns false instead of throwing.
        assertFalse(Futures.isCancellation(null));
    }

    @Test
    void unwrapsOneLevelOfCompletionOrExecutionException() {
        IllegalStateException cause = new IllegalStateException();
        assertSame(cause, Futures.unwrap(new ExecutionException(cause)));
        // A CompletionException whose cause is null comes back itself, as there is nothing to
        // unwrap.
        CompletionException withoutCause = new CompletionException("no cause", null);
        assertSame(withoutCause, Futures.unwrap(withoutCause));
        RuntimeException other = new RuntimeException(cause);
        assertSame(other, Futures.unwrap(other));

        assertSame(cause, Futures.unwrapException(new CompletionException(cause)));
        // unwrapException keeps the wrapper when its cause is an Error rather than an Exception.
        CompletionException wrappingError = new CompletionException(new AssertionError());
        assertSame(wrappingError, Futures.unwrapException(wrappingError));
    }

    @Test
    void cancellationHandlerHearsOnlyCancellations() {
        List<Throwable> heard = new ArrayList<>();
        CompletableFuture<String> cancelled = new CompletableFuture<>();
        cancelled.whenComplete(Futures.onCancellation(heard::add));
        // cancel completes the future with a CancellationException, so the handler runs; the
        // failed and already completed futures below must not reach it.
        cancelled.cancel(false);
        CompletableFuture<String> failed = new CompletableFuture<>();
        failed.whenComplete(Futures.onCancellation(heard::add));
        failed.completeExceptionally(new IllegalStateException());
        CompletableFuture.completedFuture("done").whenComplete(Futures.onCancellation(heard::add));

        // A single entry shows that the IllegalStateException failure and the normal result were
        // both ignored.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0) instanceof CancellationException);
    }
}
