/*
 * Runs AntVersioningTask inside a real Ant project: the test writes a manifest at version 1.2.3
 * and a build file that declares the task with taskdef and calls it from its default target, then
 * executes that target. It checks that the manifest version is bumped to 1.2.4 with the other
 * headers kept, and that the properties file holds the new version.
 */
package com.dalrenex.tam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AntVersioningTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bumpsTheBuildNumberWhenAntRunsIt() throws Exception {
		File manifest = tmp.newFile("MANIFEST.MF");
		Files.writeString(manifest.toPath(), "Manifest-Version: 1.0\nImplementation-Version: 1.2.3 oldhost (2020-01-01 00:00:00.0)\n");
		File build = tmp.newFile("build.xml");
		Files.writeString(build.toPath(), "<project name=\"p\" default=\"version\">"
				+ "<taskdef name=\"versioning\" classname=\"com.dalrenex.tam.AntVersioningTask\"/>"
				+ "<target name=\"version\"><versioning manifestFile=\"" + tmp.getRoot() + "/MANIFEST.MF\" outputPropertyFile=\"" + tmp.getRoot() + "/version.properties\"/></target>"
				+ "</project>");
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, build);
		project.executeTarget("version");

		String bumped = Files.readString(manifest.toPath());
		// Patch 3 becomes 4, followed by a token without spaces and a parenthesised value starting
		// with a four-digit year; (?s) lets the wildcards span the newlines.
		assertTrue(bumped, bumped.matches("(?s).*Implementation-Version: 1\\.2\\.4 \\S+ \\(\\d{4}-.*\\)\\n.*"));
		assertTrue(bumped.contains("Manifest-Version: 1.0"));
		// After trimming, the file must hold exactly this one property.
		assertEquals("version.string=1.2.4", Files.readString(tmp.getRoot().toPath().resolve("version.properties")).trim());
	}
}
