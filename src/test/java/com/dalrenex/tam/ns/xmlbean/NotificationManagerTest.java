/*
 * Runs the notification scenarios for the XMLBeans-based NotificationManager, where messages are
 * NotificationServerMessageDocument instances. The first test subscribes to a queue, renames it,
 * resubscribes, unsubscribes and checks that the servlet rejects the old id. The callback records
 * the new value of the first attribute update, so the rename shows as "changed Sales EMEA". The
 * other tests check that a caller's channel carries every request to the subscription's url, and
 * that a 204 answer to an unsubscription is confirmed.
 */
package com.dalrenex.tam.ns.xmlbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalrenex.TestServers;
import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.provisioning.notificationServer.SubscribeDocument;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotificationManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Test
	public void subscribesReceivesUpdatesAndUnsubscribes() throws Exception {
		int port = TestServers.freePort(), callbackPort = TestServers.freePort();
		File data = tmp.newFile();
		TestServers.standIn(data, port, "<queue id=\"q1\" name=\"Sales\"/>");
		TestServers.jetty(callbackPort, NotificationServerInterfaceServlet.class, "/ns");
		// Enterprise 7 is used only by this test, since the manager's subscriptions are static.
		NotificationManager.setNotificationServerUrl("7", "http://localhost:" + port + "/notification-server");

		NotificationManager.subscribe("7", message("http://localhost:" + callbackPort + "/ns"), callback);
		String id = registered(next());

		TestServers.writeData(data, port, "<queue id=\"q1\" name=\"Sales EMEA\"/>");
		// Index 0 on both arrays means the update must carry at least one node update with at
		// least one attribute update.
		assertEquals("changed Sales EMEA", next());

		NotificationManager.resubscribeAll("7");
		String newId = registered(next());
		// Resubscribing must yield a new id, not reuse the old one.
		assertNotEquals(id, newId);
		NotificationManager.unsubscribe("7", newId);
		assertEquals("unsubscribed " + newId, next());

		// The old id is gone, so the servlet replies with error code 1.
		String answer = TestServers.postUpdate("http://localhost:" + callbackPort + "/ns", id);
		assertTrue(answer, answer.contains("code>1</"));
	}

	@Test
	public void resubscribeAndUnsubscribeKeepToTheSubscriptionsServerAndChannel() throws Exception {
		int port = TestServers.freePort();
		// Only the server mapping is written; this test sends no data changes.
		TestServers.standIn(tmp.newFile(), port, "");
		NotificationManager.setNotificationServerUrl("0", "http://localhost:1/unused");
		TestServers.Channel channel = new TestServers.Channel();
		String nsUrl = "http://localhost:" + port + "/notification-server";
		// The notify url points at port 1 because this test expects no update callbacks.
		NotificationManager.subscribe("13", message("http://localhost:1/ns"), callback, nsUrl, channel);
		String id = registered(next());

		NotificationManager.resubscribe("13", id);
		String newId = registered(next());
		assertFalse(NotificationManager.getSubscriptions().containsKey(id));
		NotificationManager.unsubscribe("13", newId);
		assertEquals("unsubscribed " + newId, next());
		// Subscribe, resubscribe and unsubscribe each go through the channel to the same url.
		assertEquals(Arrays.asList(nsUrl, nsUrl, nsUrl), channel.urls);
	}

	@Test
	public void anUnsubscriptionAnsweredWithNoContentIsConfirmed() throws Exception {
		NotificationManager.setNotificationServerUrl("0", "http://localhost:1/unused");
		// A null channel makes the manager use its default http post to the server that answers
		// unsubscriptions with 204.
		NotificationManager.subscribe("14", message("http://localhost:1/ns"), callback, TestServers.noContentServer(), null);
		String id = registered(next());
		NotificationManager.unsubscribe("14", id);
		assertEquals("unsubscribed " + id, next());
	}

	/**
	 * Builds a subscribe request for /queue with all attributes and the given notify url.
	 */
	static NotificationServerMessageDocument message(String notifyUrl) {
		NotificationServerMessageDocument doc = NotificationServerMessageDocument.Factory.newInstance();
		SubscribeDocument.Subscribe s = doc.addNewNotificationServerMessage().addNewSubscribe();
		s.setPath("/queue");
		s.setAttributeList("*");
		s.setNotifyUrl(notifyUrl);
		return doc;
	}

	NotificationCallback callback = new NotificationCallback() {
		public void entityChanged(NotificationServerMessageDocument nDoc) {
			events.add("changed " + nDoc.getNotificationServerMessage().getUpdateNotification().getNodeUpdateArray(0).getAttributeUpdateArray(0).getNewValue());
		}

		public void unsubscribed(String subscriptionId) {
			events.add("unsubscribed " + subscriptionId);
		}

		public void subscribed(String subscriptionId) {
			events.add("subscribed " + subscriptionId);
		}
	};

	static String registered(String event) throws InterruptedException {
		// Strips "subscribed " and waits until the manager holds the id.
		return TestServers.registered(event, NotificationManager::getSubscriptions);
	}

	String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}
}
