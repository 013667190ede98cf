/*
 * Checks how WorkspaceFactory.create turns workspace options into roots, input files, resource
 * files and output files, using real files under a temporary folder and the real FileHasher. The
 * expected lists show which paths are made relative to a root as name:path, which stay absolute,
 * and which are dropped.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torronix.enterprise.testacceleration.client.executor.WorkspaceOptions;
import com.torronix.enterprise.testacceleration.client.executor.WorkspaceOptions.Output;
import com.torronix.enterprise.testacceleration.client.executor.WorkspaceOptions.Root;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.InputFile;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.OutputFile;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.ResourceFile;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.Workspace;
import com.torronix.enterprise.testdistribution.workspace.protocol.model.WorkspaceRoot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceFactoryTest {

    @Test
    void mapsFilesToRootsAndLeavesOutWhatIsMissing(@TempDir Path temp) throws Exception {
        Path project = Files.createDirectories(temp.resolve("project"));
        Path sources = Files.createDirectories(project.resolve("src"));
        Path source = Files.writeString(sources.resolve("A.java"), "class A {}");
        Path nested = Files.writeString(Files.createDirectories(project.resolve("sub")).resolve("b.txt"), "b");
        Path outside = Files.writeString(temp.resolve("outside.txt"), "outside");
        Path resource = Files.writeString(project.resolve("app.properties"), "a=1");
        Path build = project.resolve("build");
        FileHasher hasher = new FileHasher();

        // Of the roots, sub lies inside project and other does not exist.
        Workspace workspace = WorkspaceFactory.create(WorkspaceOptions.of(
            List.of(Root.of("project", project), Root.of("sub", project.resolve("sub")), Root.of("other", temp.resolve("other"))),
            List.of(sources, source, nested, project.resolve("missing.txt"), outside),
            List.of(WorkspaceOptions.ProcessedResources.of(Set.of(resource, project.resolve("missing.properties")), "resources")),
            List.of(Output.of(build, true), Output.of(build.resolve("reports/r.xml"), false), Output.of(build, true))
        ), hasher);

        // The sub root is absent from the result while the nonexistent other root stays; b.txt is
        // expressed relative to project instead.
        assertEquals(List.of(WorkspaceRoot.create("project", project.toString()), WorkspaceRoot.create("other", temp.resolve("other").toString())), workspace.roots());
        // The src directory is kept with its directory flag set. A.java inside it and missing.txt
        // do not appear, and outside.txt, under no root, keeps its absolute path.
        assertEquals(List.of(
            InputFile.create("project:src", true, hasher.hash(sources)),
            InputFile.create("project:sub/b.txt", false, hasher.hash(nested)),
            InputFile.create(outside.toString(), false, hasher.hash(outside)),
            InputFile.create("project:app.properties", false, hasher.hash(resource))
        ), workspace.inputFiles());
        // The processed resource appears both as an input relative to project and, with its
        // absolute path, as a resource file; missing.properties is left out.
        assertEquals(List.of(ResourceFile.create(resource.toString(), "resources")), workspace.resourceFiles());
        OutputFile buildOutput = OutputFile.root("project:build", true);
        // The duplicate build output collapses into one root entry, and r.xml becomes a nested
        // output linked to it, with its path relative to build. Outputs are kept even though build
        // does not exist.
        assertEquals(List.of(buildOutput, OutputFile.nested("project:build/reports/r.xml", false, buildOutput, "reports/r.xml")), workspace.outputFiles());
    }
}
