package com.torronix.enterprise.common.io;

public final class CloseUtils {

    /**
     * Closes every one of the given resources, even when an earlier one fails. The first failure
     * is rethrown, unchecked, with the later ones attached as suppressed.
     */
    public static void closeAll(AutoCloseable... closeables) {
        RuntimeException failure = null;
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception e) {
                if (failure == null) {
                    failure = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
