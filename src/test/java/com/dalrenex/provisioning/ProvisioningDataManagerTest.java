/*
 * Exercises ProvisioningDataManager against live servers. setUp writes a data file with two site
 * nodes and serves it through TestServers.standIn on one free port, and hosts
 * NotificationServerInterfaceServlet in Jetty on a second port as the callback target. A
 * NotificationServerConnectorImpl runs on the shared executor with the config agent and callback
 * url, and is placed in a NotificationServerRegistry that the manager uses. A listener turns each
 * manager callback into a string on the events queue, and each test asserts those strings in order
 * through next().
 */
package com.dalrenex.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.dalrenex.TestServers;
import com.dalrenex.provisioning.ns.NotificationHandlerRegistry;
import com.dalrenex.provisioning.ns.NotificationServerConnectorImpl;
import com.dalrenex.provisioning.ns.NotificationServerInterfaceServlet;
import com.dalrenex.provisioning.ns.NotificationServerRegistry;
import com.dalrenex.tam.util.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProvisioningDataManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	int port;
	File data;
	HttpServer standIn;
	Server jetty;
	/**
	 * Four threads shared by the connector and the manager; tearDown ends them with shutdownNow
	 * once both are shut down.
	 */
	ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
	/**
	 * Its url is set in setUp. The tests that expect data pass it to the manager before calling
	 * init.
	 */
	ConfigAgentConnector configAgent = new ConfigAgentConnector();
	NotificationServerConnectorImpl nsConnector;
	ProvisioningDataManager manager;
	/**
	 * Filled by the listener, whose calls may come from other threads, and drained by next().
	 */
	BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		port = TestServers.freePort();
		data = tmp.newFile("data.xml");
		// Two sites, s1 named Austin and s2 named Berlin, so the first refresh is expected to
		// report [s1, s2].
		standIn = TestServers.standIn(data, port, "<site id=\"s1\" name=\"Austin\"/><site id=\"s2\" name=\"Berlin\"/>");
		int callbackPort = TestServers.freePort();
		// The servlet path /notify must match the callback url given to the connector below, or
		// notifications posted there reach no servlet.
		jetty = TestServers.jetty(callbackPort, NotificationServerInterfaceServlet.class, "/notify");

		configAgent.setConfigAgentUrl("http://localhost:" + port + "/config-agent");
		nsConnector = new NotificationServerConnectorImpl(executor);
		nsConnector.setConfigAgent(configAgent);
		nsConnector.setCallbackUrl("http://localhost:" + callbackPort + "/notify");
		// Called only after the config agent and callback url are set on the connector.
		nsConnector.init();
		NotificationServerRegistry registry = new NotificationServerRegistry();
		registry.addConnector(nsConnector);

		manager = new ProvisioningDataManager(executor);
		manager.setNsRegistry(registry);
		// Selects the site elements, which become nodes of type "site" as the assertions expect.
		manager.setXpath("/site");
		manager.addListener(new ProvisioningDataListener() {
			public void nodeAdded(ProvisioningNode node) {
				// For example, adding s3 named Lima records "added s3 Lima".
				events.add("added " + node.getId() + " " + node.getAttribute("name"));
			}

			public void nodeUpdated(ProvisioningNode newData, ProvisioningNode oldData) {
				events.add("updated " + newData.getId() + " " + oldData.getAttribute("name") + "->" + newData.getAttribute("name"));
			}

			public void nodeDeleted(ProvisioningNode node) {
				events.add("deleted " + node.getId());
			}

			public void nodeSetRefreshed(Map<String, Map<String, ProvisioningNode>> newNodeSet,
					Map<String, Map<String, ProvisioningNode>> oldNodeSet) {
				// Lists the site ids, or "[]" when the new node set has no site entry, as after
				// the failed query in the retry test.
				events.add("refreshed " + (newNodeSet.containsKey("site") ? newNodeSet.get("site").keySet() : "[]"));
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// The manager stops before the connector and servers it uses; the executor stops last so
		// its tasks are not cut off first.
		manager.shutdown();
		nsConnector.shutdown();
		jetty.stop();
		standIn.stop(0);
		executor.shutdownNow();
	}

	@Test
	public void keepsTheNodeSetCurrentFromNotifications() throws Exception {
		// After rewriting the data the test makes no call on the manager, so the updated, added
		// and deleted events must reach it through the notification callback alone.
		manager.setConfigAgent(configAgent);
		manager.init();
		assertEquals("refreshed [s1, s2]", next());
		assertEquals("Austin", manager.getNode("site", "s1").getAttribute("name"));

		TestServers.writeData(data, port, "<site id=\"s2\" name=\"Bern\"/><site id=\"s3\" name=\"Lima\"/>");
		assertEquals("updated s2 Berlin->Bern", next());
		assertEquals("added s3 Lima", next());
		assertEquals("deleted s1", next());
		assertNull(manager.getNode("site", "s1"));
		assertEquals("Bern", manager.getNode("site", "s2").getAttribute("name"));
		// Only s2 and s3 remain after the rewrite, so the site filter matches two nodes.
		assertEquals(2, manager.getNodes(node -> node.getType().equals("site")).size());
	}

	@Test
	public void skipsUpdatesOfNodesItDoesNotHoldAndAppliesTheRest() throws Exception {
		manager.setConfigAgent(configAgent);
		manager.init();
		assertEquals("refreshed [s1, s2]", next());

		// One notification carries four updates: a remove and an update for team t9, an update for
		// site s9 that the manager does not hold, and a rename of s2 from Berlin to Bonn. The
		// assertion takes the first event after the refresh, so the three earlier updates must
		// raise none ahead of it.
		HttpUtil.doHttpXMLPost(nsConnector.getCallbackUrl(), "<notificationServerMessage xmlns=\"http://dalrenex.com/provisioning/notificationServer\">"
				+ "<updateNotification><subscriptionId>" + manager.subscriptionId + "</subscriptionId>"
				+ "<nodeUpdate><updateType>remove</updateType><nodeType>team</nodeType><nodeId>t9</nodeId></nodeUpdate>"
				+ "<nodeUpdate><updateType>update</updateType><nodeType>team</nodeType><nodeId>t9</nodeId></nodeUpdate>"
				+ "<nodeUpdate><updateType>update</updateType><nodeType>site</nodeType><nodeId>s9</nodeId></nodeUpdate>"
				+ "<nodeUpdate><updateType>update</updateType><nodeType>site</nodeType><nodeId>s2</nodeId>"
				+ "<attributeUpdate><name>name</name><oldValue>Berlin</oldValue><newValue>Bonn</newValue></attributeUpdate>"
				+ "</nodeUpdate></updateNotification></notificationServerMessage>");
		assertEquals("updated s2 Berlin->Bonn", next());
	}

	@Test
	public void reloadUnsubscribesTheSubscriptionItReplaces() throws Exception {
		manager.setConfigAgent(configAgent);
		manager.init();
		String first = manager.subscriptionId;
		manager.reload();
		// reload must take out a new subscription; the old id then has no handler in
		// NotificationHandlerRegistry.
		assertNotEquals(first, manager.subscriptionId);
		assertNull(NotificationHandlerRegistry.getHandler(first));
	}

	@Test
	public void retriesAFailedQueryOnItsInterval() throws Exception {
		ConfigAgentConnector down = new ConfigAgentConnector();
		// A fresh free port with nothing listening, so the first query fails.
		down.setConfigAgentUrl("http://localhost:" + TestServers.freePort() + "/config-agent");
		manager.setConfigAgent(down);
		manager.setQueryRetryInterval(500);
		manager.init();
		// The failed query still ends in a refresh, with no site nodes.
		assertEquals("refreshed []", next());

		// Pointing the same connector at the working url lets the next retry, 500 after the
		// failure per setQueryRetryInterval, load both sites.
		down.setConfigAgentUrl(configAgent.getConfigAgentUrl());
		assertEquals("refreshed [s1, s2]", next());
		assertEquals("Berlin", manager.getNode("site", "s2").getAttribute("name"));
	}

	String next() throws InterruptedException {
		// Returns null after ten seconds with no event, so a missing event fails the assertion
		// instead of hanging the test.
		return events.poll(10, TimeUnit.SECONDS);
	}
}
