/*
 * Starts snmpd as the AgentX master on a free TCP port, configured to forward every trap to
 * snmptrapd on another free UDP port, which writes each one to traps.log. The processes, the log
 * file and the AgentX port are static, set once in startMaster and shared by all tests. Each test
 * sends a notification through an AgentX session and polls the log with awaitTrap until a line
 * holds all the expected pieces.
 */
package com.dalrenex.tam.snmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import agentx.subagent.AgentX_SubAgent;

import com.dalrenex.TestServers;
import com.dalrenex.provisioning.ConfigAgentConnector;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import snmp.mibs.XeraLoggerMib;

/**
 * Runs snmpd as the AgentX master, forwarding traps to snmptrapd, which logs them.
 */
public class TrapSenderTest {

	/**
	 * A class rule, so the config files and the trap log outlive each test and are removed after
	 * the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Process snmpd, snmptrapd;
	static File traps;
	static int agentxPort;

	@BeforeClass
	public static void startMaster() throws Exception {
		// snmptrapd's UDP listen port, snmpd's own UDP port, and the AgentX TCP port that
		// subagents connect to.
		int trapPort = TestServers.freePort(), snmpPort = TestServers.freePort();
		agentxPort = TestServers.freePort();
		traps = tmp.newFile("traps.log");
		File trapdConf = tmp.newFile("snmptrapd.conf"), snmpdConf = tmp.newFile("snmpd.conf");
		// Lets snmptrapd log incoming traps without access rules for the community.
		Files.writeString(trapdConf.toPath(), "disableAuthorization yes\n");
		// snmpd becomes AgentX master on the TCP socket and sends SNMPv2 traps with community
		// "public" to snmptrapd.
		Files.writeString(snmpdConf.toPath(), "master agentx\nagentXSocket tcp:127.0.0.1:" + agentxPort
				+ "\ntrap2sink 127.0.0.1:" + trapPort + " public\n");
		// -f keeps the daemon in the foreground so destroy can stop it, -On logs OIDs numerically
		// (hence the dotted numbers awaitTrap matches), -C skips default config files, and output
		// goes to a file so an unread pipe cannot fill.
		snmptrapd = new ProcessBuilder("snmptrapd", "-f", "-On", "-C", "-c", trapdConf.getPath(), "-Lf",
				traps.getPath(), "udp:127.0.0.1:" + trapPort).redirectErrorStream(true)
				.redirectOutput(tmp.newFile()).start();
		snmpd = new ProcessBuilder("snmpd", "-f", "-C", "-c", snmpdConf.getPath(), "-Lf", tmp.newFile().getPath(),
				"udp:127.0.0.1:" + snmpPort).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		// Up to 100 tries 100 ms apart, about 10 seconds; the probe socket closes right away.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", agentxPort)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("snmpd did not open its AgentX socket");
	}

	@AfterClass
	public static void stopMaster() {
		snmpd.destroy();
		snmptrapd.destroy();
	}

	@Test
	public void trapArrivesAtTheSink() throws Exception {
		TrapSender sender = new TrapSender("tam-test", "127.0.0.1", agentxPort, 5, false);
		sender.start();
		sender.sendTrap(new XeraLoggerMib.XeraLoggerMessageLogged("proc-a", "major", "disk full"));
		// One log line must hold the trap OID and the three values; snmptrapd logs strings in
		// quotes.
		awaitTrap(".1.3.6.1.4.1.21257.5.1000.3", "\"proc-a\"", "\"major\"", "\"disk full\"");
	}

	@Test
	public void senderThreadIsADaemonThatAnInterruptEnds() throws Exception {
		new TrapSender("tam-test", "127.0.0.1", agentxPort, 5, false).start();
		int senders = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matches any thread running TrapSenderThread.run, including ones that other tests
			// started.
			if (Arrays.toString(t.getStackTrace()).contains("TrapSenderThread.run")) {
				senders++;
				assertTrue(t.isDaemon());
				t.interrupt();
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
		// Without this the test would pass when no sender thread was found.
		assertTrue(senders > 0);
	}

	@Test
	public void failedQuerySendsATrapAndStillThrows() throws Exception {
		// The awaited trap below must carry "aha", so it is set before the agent and connector are
		// built.
		System.setProperty("application.name", "aha");
		AgentX_SubAgent agent = new AgentX_SubAgent();
		agent.startSession("127.0.0.1", agentxPort, 5, "tam-test", false);
		ConfigAgentConnector connector = new ConfigAgentConnector();
		connector.setSnmpAgent(agent);
		// Nothing is started on this port here, so the query is expected to fail.
		connector.setConfigAgentUrl("http://localhost:" + TestServers.freePort() + "/config-agent");
		try {
			connector.query("/site", "*", "");
			fail("the query should throw");
		} catch (Exception expected) {
		}
		// The closing quote in the second part means the logged URL must end right after
		// attributes=*.
		awaitTrap(".1.3.6.1.4.1.21257.8.1000.2", "\"aha\"", "/config-agent?xpath=/site&attributes=*\"");
	}

	/**
	 * Rereads the whole log on each of up to 100 passes, 100 ms apart; with no parts it returns at
	 * the first line of a non-empty log.
	 */
	static void awaitTrap(String... parts) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (String line : Files.readAllLines(traps.toPath())) {
				boolean all = true;
				for (String part : parts)
					all &= line.contains(part);
				if (all)
					return;
			}
			Thread.sleep(100);
		}
		fail("no trap with " + String.join(", ", parts) + " in " + Files.readString(traps.toPath()));
	}
}
