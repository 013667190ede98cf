/*
 * Defines a step that rewrites JVM arguments and returns them together with the files they depend
 * on, plus an immutable result type.
 */
package com.torronix.enterprise.testacceleration.client.e;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.immutables.value.Value;

public interface Sanitizer {

    /**
     * Returns the arguments as given with no input files and never notifies the listener; the
     * intersection cast makes it Serializable.
     */
    Sanitizer passThrough = (Sanitizer & Serializable) (jvmArgs, listener) -> SanitizedArgs.of(jvmArgs, Collections.emptyList());

    /**
     * Returns the sanitized JVM arguments after sanitization.
     *
     * @param listener listener that will be notified of exclusions
     */
    SanitizedArgs sanitize(List<String> jvmArgs, SanitizerListener listener);

    @Value.Immutable
    interface SanitizedArgs {

        List<String> jvmArgs();

        List<Path> inputFiles();

        static SanitizedArgs of(List<String> sanitizedJvmArgs, List<Path> inputFilesForJvmArgs) {
            return ImmutableSanitizedArgs.of(sanitizedJvmArgs, inputFilesForJvmArgs);
        }

    }

}
