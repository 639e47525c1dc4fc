package com.dalrenex;

import com.dalrenex.tam.comm.CommonCommunicationIntf;
import com.dalrenex.tam.util.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import standin.ServerStandIn;

/**
 * Starts the server stand-in on a data file and hosts servlets in Jetty, as the
 * services that use these components do.
 */
public class TestServers {

	/**
	 * Binding port 0 asks the system for an unused port; the socket is closed again so the caller
	 * can bind that number itself.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Writes the data (with its server-mapping pointing at the stand-in) and serves it. */
	public static HttpServer standIn(File data, int port, String elements) throws Exception {
		writeData(data, port, elements);
		return new ServerStandIn(data).start(port);
	}

	public static void writeData(File data, int port, String elements) throws IOException {
		// The mapping's enterpriseId 100 is the key the nns test expects in the enterprise-server
		// map. Its host and port send notification-server traffic to the same port that serves the
		// data.
		Files.writeString(data.toPath(), "<provisioning><server-mapping id=\"1\" componentType=\"NotificationServer\""
				+ " operatingMode=\"0\" host=\"localhost\" port=\"" + port + "\" enterpriseId=\"100\"/>" + elements
				+ "</provisioning>");
	}

	/** The id of a "subscribed" event, once the manager has recorded the subscription. */
	public static String registered(String event, Supplier<? extends Map<String, ?>> subscriptions) throws InterruptedException {
		// The event reads "subscribed <id>"; callers that add a label strip it before calling.
		String id = event.substring("subscribed ".length());
		// Waits in 10 ms steps with no timeout until the map holds the id, so an id that is never
		// recorded blocks forever.
		while (!subscriptions.get().containsKey(id))
			Thread.sleep(10);
		return id;
	}

	/** Posts an update notification for the subscription, as the notification server does. */
	public static String postUpdate(String url, String subscriptionId) throws IOException {
		// Carries only the subscription id, with no node updates.
		return HttpUtil.doHttpXMLPost(url, "<notificationServerMessage xmlns=\"http://dalrenex.com/provisioning/notificationServer\">"
				+ "<updateNotification><subscriptionId>" + subscriptionId + "</subscriptionId></updateNotification></notificationServerMessage>");
	}

	/** A notification server that confirms each subscription with a new id and answers each unsubscription with 204 No Content. */
	public static String noContentServer() throws IOException {
		// The context at "/" takes every path, so the "/notification-server" suffix in the
		// returned url reaches the same handler.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Any body containing "unsubscribe" gets the empty answer; every other body is
			// answered as a subscription.
			if (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("unsubscribe")) {
				// A length of -1 tells HttpServer there is no body, as a 204 requires.
				exchange.sendResponseHeaders(204, -1);
			} else {
				byte[] answer = ("<notificationServerMessage xmlns=\"http://dalrenex.com/provisioning/notificationServer\"><subscriptionConfirmation><subscriptionId>"
						+ UUID.randomUUID() + "</subscriptionId></subscriptionConfirmation></notificationServerMessage>").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			}
			// Closing the exchange ends the response in both branches.
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/notification-server";
	}

	/** A communication channel that a caller hands in: posts over http and records each url. */
	public static class Channel implements CommonCommunicationIntf {
		/**
		 * Copy-on-write so the test can read the list while posts from other threads still append
		 * to it.
		 */
		public final List<String> urls = new CopyOnWriteArrayList<String>();

		public String postXML(String url, String xml) throws Exception {
			urls.add(url);
			return HttpUtil.doHttpXMLPost(url, xml);
		}
	}

	/**
	 * The returned server keeps running until it is stopped.
	 */
	public static Server jetty(int port, Class<? extends HttpServlet> servlet, String path) throws Exception {
		Server jetty = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(servlet, path);
		jetty.setHandler(context);
		jetty.start();
		return jetty;
	}
}
