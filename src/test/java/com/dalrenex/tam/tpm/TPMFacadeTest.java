/*
 * Checks that TPMFacade registers a process with an HTTP server on a free port and renders ping
 * and shutdown answers from the templates in src/main/resources/tpm. Both system properties must
 * be set before getInstance.
 */
package com.dalrenex.tam.tpm;

import static org.junit.Assert.assertEquals;

import com.dalrenex.TestServers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TPMFacadeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void registersWithTheTpmAndFillsTheAnswers() throws Exception {
		int port = TestServers.freePort();
		TestServers.standIn(tmp.newFile(), port, "");
		System.setProperty("tpm.url", "http://localhost:" + port + "/tpm");
		System.setProperty("tpm.template.dir", "src/main/resources/tpm");
		TPMFacade tpm = TPMFacade.getInstance();

		// 1 is the number the server gives the first name/id pair it registers.
		assertEquals(1, tpm.register("aha", "4711", "http://localhost:8080/ping", "http://localhost:8080/shutdown"));
		// The strings fix the exact whitespace the templates produce.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ping-res>  <status-code>0</status-code></ping-res>",
				tpm.respondToPing("0"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><shutdown-res>  <status-code>3</status-code></shutdown-res>",
				tpm.respondToShutdown("3"));
	}
}
