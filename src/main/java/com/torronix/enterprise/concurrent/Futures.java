/*
 * Helpers for CompletableFuture outcomes: building an already failed future, stripping one level
 * of CompletionException or ExecutionException wrapping, and detecting cancellation.
 * isCancellation and onCancellation both go through unwrap, so a CancellationException wrapped
 * once in either type is still recognized.
 */
package com.torronix.enterprise.concurrent;

import com.torronix.nullability.Nullable;

import java.io.Serializable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class Futures {

    public static <T> CompletableFuture<T> failedFuture(Throwable exception) {
        CompletableFuture<T> failedFuture = new CompletableFuture<>();
        // A freshly constructed future is not yet complete, so completeExceptionally is expected
        // to return true here.
        if (!failedFuture.completeExceptionally(exception)) {
            throw new RuntimeException("Could not create exceptionally completed future");
        }
        return failedFuture;
    }

    public static boolean isCancellation(@Nullable Throwable exception) {
        return exception != null && unwrap(exception) instanceof CancellationException;
    }

    public static Throwable unwrap(Throwable throwable) {
        // Only one level is removed, so CompletionException(ExecutionException(x)) yields the
        // ExecutionException; a wrapper with a null cause is returned as is.
        if (isWrapperException(throwable) && throwable.getCause() != null) {
            return throwable.getCause();
        }
        return throwable;
    }

    public static Exception unwrapException(Exception exception) {
        // The cause must itself be an Exception; a wrapper whose cause is an Error is returned
        // unchanged.
        if (isWrapperException(exception) && exception.getCause() instanceof Exception) {
            return (Exception) exception.getCause();
        }
        return exception;
    }

    private static boolean isWrapperException(Throwable throwable) {
        return throwable instanceof CompletionException || throwable instanceof ExecutionException;
    }

    public static <T> BiConsumer<T, Throwable> onCancellation(Consumer<? super Throwable> cancellationHandler) {
        // The result argument is ignored, and a null exception from normal completion never
        // reaches the handler.
        return (BiConsumer<T, Throwable> & Serializable) (result, exception) -> {
            if (isCancellation(exception)) {
                cancellationHandler.accept(exception);
            }
        };
    }

}
