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
		System.setProperty("install.root", root.getPath());
		System.setProperty("instance.name", "demo");
		File jar = tmp.newFile("package.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				InputStream props = ClassLoader.getSystemResourceAsStream("installer.properties")) {
			out.putNextEntry(new JarEntry("tpm/"));
			out.putNextEntry(new JarEntry("installer.properties"));
			props.transferTo(out);
			out.putNextEntry(new JarEntry("com/dalrenex/tam/ExtendedInstallPackage.class"));
		}

		ExtendedInstallPackage installer = new ExtendedInstallPackage();
		installer.loadInstallerProperties();
		installer.checkPrompts();
		assertEquals(root.getPath(), installer.getParameter("install.root"));
		assertEquals("/opt/jboss", installer.getParameter("jboss.home"));
		assertTrue(installer.checkPaths(root.getPath(), "demo"));
		installer.extractDirectories(root.getPath() + "/demo", jar.getPath());
		installer.doFileSubstitutions();

		File installed = new File(root, "demo/installer.properties");
		assertTrue(Files.readString(installed.toPath()).contains("installed.instance=demo"));
		assertTrue(new File(root, "demo/tpm").isDirectory());
		assertTrue(!new File(root, "demo/com/dalrenex/tam/ExtendedInstallPackage.class").exists());
	}
}
