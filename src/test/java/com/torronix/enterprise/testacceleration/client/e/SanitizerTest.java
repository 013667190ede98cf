/*
 * Checks JVM argument cleaning: system properties that describe the host are dropped, java agent
 * paths are made absolute against the working directory and reported as input files, and one
 * exclusion event names the dropped properties with the execution types they apply to.
 */
package com.torronix.enterprise.testacceleration.client.e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.testacceleration.client.e.ExclusionEvent.ExecutionType;
import com.torronix.enterprise.testacceleration.client.e.Sanitizer.SanitizedArgs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SanitizerTest {

    private final List<ExclusionEvent> events = new ArrayList<>();

    @Test
    void removesHostPropertiesAndMakesAgentPathsAbsolute() {
        Path workingDir = Paths.get("/work/project").toAbsolutePath();
        Sanitizer sanitizer = ExcludedPropertySanitizer.create(new JavaAgentSanitizer(workingDir));

        SanitizedArgs result = sanitizer.sanitize(List.of(
            "-Dos.name=Linux", "-Xmx1g", "-Djava.home=/opt/a=b", "-Dos.name=Linux", "-Dos.name.x=1", "-Dos.name",
            "-javaagent:lib/../agent.jar=opt=1", "-Duser.home=/home/me"
        ), events::add);

        Path agent = workingDir.resolve("agent.jar");
        // Only exact property names are dropped: -Dos.name.x=1 and a bare -Dos.name stay, both
        // os.name copies go, and java.home goes though its value holds another "=". The agent path
        // is normalised, lib/.. falling away, and its options after "=" are kept.
        assertEquals(List.of("-Xmx1g", "-Dos.name.x=1", "-Dos.name", "-javaagent:" + agent + "=opt=1", "-Duser.home=/home/me"), result.jvmArgs());
        assertEquals(List.of(agent), result.inputFiles());
        // One event lists each dropped name once despite the duplicate, for every execution type.
        assertEquals(List.of(ExclusionEvent.of(EnumSet.allOf(ExecutionType.class), Set.of("os.name", "java.home"))), events);
    }

    @Test
    void remoteOnlyRemovesPathsThatDifferBetweenHosts() {
        SanitizedArgs result = ExcludedPropertySanitizer.createRemoteOnly()
            .sanitize(List.of("-Duser.dir=/w", "-Dos.name=Linux", "-javaagent:agent.jar"), events::add);

        // The remote-only variant drops just user.dir, for REMOTE, and leaves the agent path
        // relative with no input files.
        assertEquals(List.of("-Dos.name=Linux", "-javaagent:agent.jar"), result.jvmArgs());
        assertTrue(result.inputFiles().isEmpty());
        assertEquals(List.of(ExclusionEvent.of(EnumSet.of(ExecutionType.REMOTE), Set.of("user.dir"))), events);
    }

    @Test
    void nothingExcludedPassesTheListThroughWithoutEvent() {
        List<String> args = List.of("-Xmx1g", "-javaagent:/abs/agent.jar");
        // With nothing excluded the arguments come back equal and no event is sent.
        SanitizedArgs result = ExcludedPropertySanitizer.create(Sanitizer.passThrough).sanitize(args, events::add);
        assertEquals(args, result.jvmArgs());
        assertTrue(events.isEmpty());
    }
}
