/*
 * Drives ExtendedInstallPackage and InstallPackage through loading installer properties, checking
 * prompts, checking paths, extracting and substituting tokens, with the answers given as system
 * properties. The first test builds a jar with a tpm directory entry, installer.properties copied
 * from the classpath and a class entry, extracts it under the root and checks the installed file
 * and which entries were written. The second writes a file holding @INSTANCE_NAME@ and checks that
 * an instance name with a backslash and "$1" is inserted exactly as written.
 */
package com.dalrenex.tam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtendedInstallPackageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installsAJarAndSubstitutesItsTokens() throws Exception {
		File root = tmp.newFolder("root");
		// System properties must be set before loadInstallerProperties and checkPrompts read them;
		// they stay set for later tests in the same JVM.
		System.setProperty("install.root", root.getPath());
		// The "$1" in the name is what a regex replacement string would read as a group reference;
		// the later assertion expects it copied literally.
		System.setProperty("instance.name", "demo$1");
		File jar = tmp.newFile("package.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				InputStream props = ClassLoader.getSystemResourceAsStream("installer.properties")) {
			out.putNextEntry(new JarEntry("tpm/"));
			out.putNextEntry(new JarEntry("installer.properties"));
			props.transferTo(out);
			// An empty class entry; the last assertion expects it not to be extracted.
			out.putNextEntry(new JarEntry("com/dalrenex/tam/ExtendedInstallPackage.class"));
		}

		ExtendedInstallPackage installer = new ExtendedInstallPackage();
		installer.loadInstallerProperties();
		installer.checkPrompts();
		assertEquals(root.getPath(), installer.getParameter("install.root"));
		assertEquals("/opt/jboss", installer.getParameter("jboss.home"));
		assertTrue(installer.checkPaths(root.getPath(), "demo$1"));
		// Extracts into root/demo$1, the path the instance name gives.
		installer.extractDirectories(root.getPath() + "/demo$1", jar.getPath());
		installer.doFileSubstitutions();

		File installed = new File(root, "demo$1/installer.properties");
		// Substitution must leave the instance name, "$1" included, in the installed file.
		assertTrue(Files.readString(installed.toPath()).contains("installed.instance=demo$1\n"));
		assertTrue(new File(root, "demo$1/tpm").isDirectory());
		assertTrue(!new File(root, "demo$1/com/dalrenex/tam/ExtendedInstallPackage.class").exists());
	}

	@Test
	public void installPackageSubstitutesAValueAsWritten() throws Exception {
		File root = tmp.newFolder("server");
		System.setProperty("jboss.home", "/opt/jboss");
		System.setProperty("install.root", root.getPath());
		// Holds a backslash and "$1", both of which Matcher replacement strings treat as special.
		System.setProperty("instance.name", "c:\\tam$1");
		InstallPackage installer = new InstallPackage();
		installer.loadInstallerProperties();
		installer.checkPrompts();
		// No extraction runs here, so the test writes the file with the token itself.
		File installed = new File(root, "c:\\tam$1/installer.properties");
		installed.getParentFile().mkdirs();
		Files.writeString(installed.toPath(), "installed.instance=@INSTANCE_NAME@\n");
		installer.doFileSubstitutions();
		assertEquals("installed.instance=c:\\tam$1\n", Files.readString(installed.toPath()));
	}
}
