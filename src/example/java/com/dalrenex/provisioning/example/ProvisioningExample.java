/*
 * Starts a Jetty server that serves the notification servlet at /notify on the callback port, then
 * builds a config agent connector, a notification server connector and a provisioning data manager
 * that all share one config agent and one four-thread scheduler. Jetty is started before either
 * connector is initialized, so the callback endpoint is already listening when init runs. The
 * manager reports changes to a Printer listener, which writes them to standard output. A shutdown
 * hook stops the manager, the connector and Jetty, in that order.
 */
package com.dalrenex.provisioning.example;

import com.dalrenex.provisioning.ConfigAgentConnector;
import com.dalrenex.provisioning.ProvisioningDataListener;
import com.dalrenex.provisioning.ProvisioningDataManager;
import com.dalrenex.provisioning.ProvisioningNode;
import com.dalrenex.provisioning.ns.NotificationServerConnectorImpl;
import com.dalrenex.provisioning.ns.NotificationServerInterfaceServlet;
import com.dalrenex.provisioning.ns.NotificationServerRegistry;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Does the host program's part for the provisioning data client: serves the
 * notification servlet, wires the connectors and prints what the data manager reports.
 * 
 * Arguments: [xpath] [config agent url] [callback port]
 */
public class ProvisioningExample {

	public static void main(String[] args) throws Exception {
		// Missing arguments fall back to defaults: with no arguments this uses "/site", the local
		// config agent url and port 8090. A non-numeric third argument makes Integer.parseInt
		// throw before anything starts.
		String xpath = args.length > 0 ? args[0] : "/site";
		String configAgentUrl = args.length > 1 ? args[1] : "http://localhost:9877/config-agent";
		int callbackPort = args.length > 2 ? Integer.parseInt(args[2]) : 8090;

		final Server jetty = new Server(callbackPort);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(NotificationServerInterfaceServlet.class, "/notify");
		jetty.setHandler(context);
		jetty.start();

		// The same pool is handed to both the notification connector and the data manager.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
		ConfigAgentConnector configAgent = new ConfigAgentConnector();
		configAgent.setConfigAgentUrl(configAgentUrl);

		final NotificationServerConnectorImpl nsConnector = new NotificationServerConnectorImpl(executor);
		nsConnector.setConfigAgent(configAgent);
		nsConnector.setCallbackUrl("http://localhost:" + callbackPort + "/notify");
		nsConnector.init();
		NotificationServerRegistry registry = new NotificationServerRegistry();
		registry.addConnector(nsConnector);

		final ProvisioningDataManager manager = new ProvisioningDataManager(executor);
		manager.setConfigAgent(configAgent);
		manager.setNsRegistry(registry);
		manager.setXpath(xpath);
		// The listener is added before init, so it is in place before the manager starts.
		manager.addListener(new Printer());
		manager.init();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				manager.shutdown();
				nsConnector.shutdown();
				// Any exception from stopping Jetty is swallowed so that "Stopped." is still
				// printed.
				try {
					jetty.stop();
				} catch (Exception e) {
				}
				System.out.println("Stopped.");
			}
		});
		// Blocks the main thread until Jetty stops.
		jetty.join();
	}

	static class Printer implements ProvisioningDataListener {
		@Override
		public void nodeAdded(ProvisioningNode node) {
			System.out.println("nodeAdded " + describe(node));
		}

		@Override
		public void nodeUpdated(ProvisioningNode newData, ProvisioningNode oldData) {
			// Only the old node's attributes are printed, not its type or id.
			System.out.println("nodeUpdated " + describe(newData) + " was " + oldData.getAttributes());
		}

		@Override
		public void nodeDeleted(ProvisioningNode node) {
			System.out.println("nodeDeleted " + describe(node));
		}

		@Override
		public void nodeSetRefreshed(Map<String, Map<String, ProvisioningNode>> newNodeSet,
				Map<String, Map<String, ProvisioningNode>> oldNodeSet) {
			System.out.println("nodeSetRefreshed");
			// Walks both levels of the nested map and prints every node in the new set; the old
			// set is not printed.
			for (Map<String, ProvisioningNode> nodes : newNodeSet.values())
				for (ProvisioningNode node : nodes.values())
					System.out.println("  " + describe(node));
		}

		/**
		 * For example, type "site", id "s1" and attributes {name=a} give "site s1 {name=a}".
		 */
		static String describe(ProvisioningNode node) {
			return node.getType() + " " + node.getId() + " " + node.getAttributes();
		}
	}
}
