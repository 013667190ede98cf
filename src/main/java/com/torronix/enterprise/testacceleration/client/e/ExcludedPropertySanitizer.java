package com.torronix.enterprise.testacceleration.client.e;

import com.torronix.enterprise.testacceleration.client.e.ExclusionEvent.ExecutionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Removes a private set of invalidating JVM properties and subsequently delegates to another Sanitizer.
 */
public class ExcludedPropertySanitizer implements Sanitizer {

    /**
     * Applied for every execution type through create().
     */
    private static final Predicate<String> jvmPropertyExcludes = propertyPredicate(
        "java.class.path",
        "java.endorsed.dirs",
        "java.ext.dirs",
        "java.home",
        "os.arch",
        "os.name",
        "os.version",
        "sun.boot.class.path",
        "sun.boot.library.path"
    );

    /**
     * Values that differ from host to host. These are removed only for remote execution.
     */
    private static final Predicate<String> tempPathExcludes = propertyPredicate(
        "java.io.tmpdir",
        "user.dir",
        "user.home"
    );

    /**
     * Creates a matcher that evaluates whether a given JVM argument begins
     * with one of the specified system property definitions.
     */
    private static Predicate<String> propertyPredicate(String... excludes) {
        // For "os.name" and "java.home" this builds ^-D(?:\Qos.name\E|\Qjava.home\E)=. The anchor
        // and the trailing '=' mean only an exact -Dname=value matches. "-Dos.name" and
        // "-Dos.name.x=1" do not match.
        String headAlternative = "-D" + Arrays.stream(excludes)
            .map(Pattern::quote)
            .collect(Collectors.joining("|", "(?:", ")"));
        return Pattern.compile("^" + headAlternative + "=").asPredicate();
    }

    private final Set<ExecutionType> executionTypes;

    private final Sanitizer delegate;

    private final Predicate<String> excludes;

    /**
     * Creates an ExcludedPropertySanitizer instance that removes JVM-specific system properties.
     * After removal, the remaining arguments are forwarded to the delegate.
     *
     * @param delegate sanitizer responsible for internal sanitization (after the excluded system properties are removed)
     */
    public static ExcludedPropertySanitizer create(Sanitizer delegate) {
        return new ExcludedPropertySanitizer(EnumSet.allOf(ExecutionType.class), delegate, jvmPropertyExcludes);
    }

    /**
     * Creates an ExcludedPropertySanitizer instance that removes system properties that vary between host environments.
     */
    public static ExcludedPropertySanitizer createRemoteOnly() {
        // Has no further delegate. passThrough returns the remaining arguments with no input
        // files.
        return new ExcludedPropertySanitizer(EnumSet.of(ExecutionType.REMOTE), passThrough, tempPathExcludes);
    }

    private ExcludedPropertySanitizer(Set<ExecutionType> executionTypes, Sanitizer delegate, Predicate<String> excludes) {
        this.executionTypes = executionTypes;
        this.delegate = delegate;
        this.excludes = excludes;
    }

    @Override
    public SanitizedArgs sanitize(List<String> jvmArgs, SanitizerListener listener) {
        List<String> sanitizedJvmArgs = filterExcluded(jvmArgs, listener);
        return delegate.sanitize(sanitizedJvmArgs, listener);
    }

    private List<String> filterExcluded(List<String> jvmArgs, SanitizerListener listener) {
        // When nothing matches, the given list is returned as is and no exclusion is reported.
        List<String> sanitizedJvmArgs = jvmArgs;

        // removeAll drops every occurrence of a matching argument, so duplicates are removed too.
        Set<String> excludedJvmArgs = jvmArgs.stream().filter(excludes).collect(Collectors.toSet());

        if (!excludedJvmArgs.isEmpty()) {
            reportExclusions(excludedJvmArgs, listener);
            sanitizedJvmArgs = new ArrayList<>(jvmArgs);
            sanitizedJvmArgs.removeAll(excludedJvmArgs);
        }

        return sanitizedJvmArgs;
    }

    private void reportExclusions(Set<String> exclusions, SanitizerListener listener) {
        Set<String> propertyNames = exclusions.stream()
            .map(ExcludedPropertySanitizer::propertyName)
            .collect(Collectors.toSet());
        // One event per sanitize call, naming each excluded property once.
        listener.onExclusion(ExclusionEvent.of(executionTypes, propertyNames));
    }

    private static String propertyName(String excludedJvmArg) {
        // "-Djava.home=/opt/a=b" gives "java.home". Only the text before the first '=' is kept.
        String trimmedArgument = excludedJvmArg.split("=", 2)[0];
        return trimmedArgument.substring(trimmedArgument.startsWith("-D") ? "-D".length() : 0);
    }

}
