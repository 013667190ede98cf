/*
 * Rewrites each -javaagent: JVM argument so its jar path is absolute, resolving relative paths
 * against the test working directory, and reports every agent jar as an input file. All other
 * arguments pass through unchanged and keep their order. Each agent argument is split at its first
 * '=' into a path and an optional agent option, and the option is appended again after the
 * rewritten path.
 */
package com.torronix.enterprise.testacceleration.client.e;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class JavaAgentSanitizer implements Sanitizer {

    private final Path workingDir;

    public JavaAgentSanitizer(Path testWorkingDir) {
        this.workingDir = testWorkingDir;
    }

    @Override
    public SanitizedArgs sanitize(List<String> jvmArgs, SanitizerListener listener) {
        List<String> sanitizedJvmArgs = new ArrayList<>();
        List<Path> inputFilesForJvmArgs = new ArrayList<>();
        for (String arg : jvmArgs) {
            if (arg.startsWith("-javaagent:")) {
                extractJavaAgent(arg, sanitizedJvmArgs, inputFilesForJvmArgs);
            } else {
                sanitizedJvmArgs.add(arg);
            }
        }
        return SanitizedArgs.of(sanitizedJvmArgs, inputFilesForJvmArgs);
    }

    private void extractJavaAgent(String javaAgentArg, List<String> sanitizedJvmArgs, List<Path> inputFilesForJvmArgs) {
        Path agentPath = toAgentPath(javaAgentArg);
        // Example with working dir /work: -javaagent:lib/../agent.jar=debug becomes
        // -javaagent:/work/agent.jar=debug, and /work/agent.jar is added as an input.
        Path absoluteAgentPath = agentPath.isAbsolute()
            ? agentPath
            : workingDir.resolve(agentPath).normalize();

        Optional<String> agentOption = extractAgentOption(javaAgentArg);
        sanitizedJvmArgs.add(formatJavaAgentArg(absoluteAgentPath, agentOption));
        inputFilesForJvmArgs.add(absoluteAgentPath);
    }

    private static String formatJavaAgentArg(Path path, Optional<String> agentOption) {
        return String.format("%s%s%s",
            "-javaagent:",
            path,
            agentOption.map(option -> "=" + option).orElse(""));
    }

    @SuppressFBWarnings(value = "SECPTI", justification = "We aren't concerned about validating file paths in plugin client code")
    private static Path toAgentPath(String javaAgentArgument) {
        return Paths.get(extractAgentPath(javaAgentArgument)).normalize();
    }

    private static String extractAgentPath(String javaAgentArgument) {
        int equalsIndex = javaAgentArgument.indexOf("=");
        // The path runs from just after the first ':' to the first '=', or to the end when there
        // is no '='.
        return equalsIndex == -1
            ? javaAgentArgument.substring(javaAgentArgument.indexOf(":") + 1)
            : javaAgentArgument.substring(javaAgentArgument.indexOf(":") + 1, equalsIndex);
    }

    private static Optional<String> extractAgentOption(String javaAgentArgument) {
        int equalsIndex = javaAgentArgument.indexOf("=");
        // This is everything after the first '=', which may itself contain '=' characters.
        return equalsIndex == -1 ? Optional.empty() : Optional.of(javaAgentArgument.substring(equalsIndex + 1));
    }

}
